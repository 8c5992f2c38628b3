package com.brarolia.pos.home

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn

/**
 * The list must start on Monday because it is indexed by the DayOfWeek ordinal.
 */
private val weekdayNames = listOf(
    "lunes", "martes", "miércoles", "jueves", "viernes", "sábado", "domingo"
)
/**
 * The list is indexed by monthNumber - 1, so January must come first.
 */
private val monthNames = listOf(
    "enero", "febrero", "marzo", "abril", "mayo", "junio",
    "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre"
)

/**
 * For example, 7 becomes "07". Numbers with more digits are left as they are.
 */
private fun padTwo(n: Int): String = n.toString().padStart(2, '0')

/** "2026-04-19" → "domingo 19 de abril, 2026". Falls back to the raw string if unparseable. */
fun formatLongDate(isoDate: String): String {
    val d = runCatching { LocalDate.parse(isoDate) }.getOrNull() ?: return isoDate
    val weekday = weekdayNames[d.dayOfWeek.ordinal]  // ordinal: Monday == 0 .. Sunday == 6
    val month = monthNames[d.monthNumber - 1]
    return "$weekday ${d.dayOfMonth} de $month, ${d.year}"
}

/** ISO instant → "cierre de hoy HH:mm" / "cierre de ayer HH:mm" /
 *  "cierre del DD/MM HH:mm". Compares against today's date in the system time zone.
 *  Falls back to the raw string if unparseable. */
fun formatClosedAt(closedAtIso: String): String {
    val localDateTime = runCatching {
        Instant.parse(closedAtIso).toLocalDateTime(TimeZone.currentSystemDefault())
    }.getOrNull() ?: return closedAtIso
    // Both dates use the system zone, so the difference counts calendar days. A close at 23:50
    // yesterday viewed at 00:10 today gives 1, "ayer".
    val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
    val time = "${padTwo(localDateTime.hour)}:${padTwo(localDateTime.minute)}"
    val diffDays = today.toEpochDays() - localDateTime.date.toEpochDays()
    // Any other difference, including a negative one for a close dated after today, uses the DD/MM
    // form, which omits the year.
    return when (diffDays) {
        0L -> "cierre de hoy $time"
        1L -> "cierre de ayer $time"
        else -> "cierre del ${padTwo(localDateTime.dayOfMonth)}/${padTwo(localDateTime.monthNumber)} $time"
    }
}
