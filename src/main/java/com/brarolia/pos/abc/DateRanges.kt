package com.brarolia.pos.abc

import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn

/**
 * Utilidades de rangos de fechas.
 *
 * Convierte fechas locales (YYYY-MM-DD) a instantes ISO-8601 en UTC,
 * sin el sufijo "Z" (YYYY-MM-DDTHH:mm:ss).
 */
object DateRanges {

    /**
     * Convierte un rango de fechas locales (YYYY-MM-DD) a un rango [desde, hasta) en UTC:
     * desde el inicio del día de [fromYmd] hasta el inicio del día siguiente a [toYmd],
     * en la zona horaria indicada.
     */
    fun toIsoRange(fromYmd: String, toYmd: String, zone: TimeZone = TimeZone.currentSystemDefault()): Pair<String, String> {
        // Throws on a malformed or nonexistent date. There is no check that from is not after to.
        val fromLocalDate = LocalDate.parse(fromYmd)
        val toLocalDate = LocalDate.parse(toYmd)

        val fromInstant = fromLocalDate.atStartOfDayIn(zone)
        // The end is exclusive, so the whole last day is included. With from equal to to, the
        // range spans exactly one day.
        val nextDay = toLocalDate.plus(1, DateTimeUnit.DAY)
        val toInstant = nextDay.atStartOfDayIn(zone)

        // Sin el sufijo "Z" de UTC
        val from = fromInstant.toString().removeSuffix("Z")
        // In a UTC-6 zone, a day's start becomes 06:00:00 UTC of the same date, written without
        // the Z.
        val to = toInstant.toString().removeSuffix("Z")

        return Pair(from, to)
    }

    /**
     * Convierte una fecha local (YYYY-MM-DD) a su instante de inicio del día
     * en la zona horaria indicada, en formato Instant UTC sin el sufijo "Z".
     */
    fun startOfDayIso(ymd: String, zone: TimeZone = TimeZone.currentSystemDefault()): String =
        LocalDate.parse(ymd).atStartOfDayIn(zone).toString().removeSuffix("Z")

    /**
     * Obtiene la fecha local de hoy en la zona horaria del sistema.
     */
    fun today(zone: TimeZone = TimeZone.currentSystemDefault()): LocalDate =
        Clock.System.todayIn(zone)

    /**
     * Convierte un rango de fechas locales a un rango ISO en UTC para queries.
     * Alias de toIsoRange() con la zona horaria del sistema.
     */
    fun dateRange(from: String, to: String): Pair<String, String> {
        return toIsoRange(from, to)
    }

    /**
     * Valida que un string sea una fecha válida en formato YYYY-MM-DD.
     */
    fun isValidDate(ymd: String): Boolean {
        // Any parse failure, such as month 13 or day 32, returns false instead of throwing.
        return runCatching {
            LocalDate.parse(ymd)
            true
        }.getOrElse { false }
    }

    /**
     * Valida que dos strings sean fechas válidas.
     */
    fun areValidDates(from: String, to: String): Boolean {
        return isValidDate(from) && isValidDate(to)
    }

    /** Primer y último día del mes indicado, como YYYY-MM-DD. */
    fun monthRange(year: Int, month: Int): Pair<String, String> {
        // Throws if month is outside 1..12.
        val start = LocalDate(year, month, 1)
        // Adding a month and subtracting a day gives the true last day. For February of a leap
        // year, the end is the 29th.
        val end = start.plus(1, DateTimeUnit.MONTH).minus(1, DateTimeUnit.DAY)
        return start.toString() to end.toString()
    }
}
