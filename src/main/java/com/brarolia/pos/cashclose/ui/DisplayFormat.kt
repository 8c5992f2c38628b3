/*
 * Formats cash-close values for display: balance deltas become a labeled text with a status tone,
 * and ISO instants become local date-time strings, falling back to the raw input when parsing
 * fails.
 */
package com.brarolia.pos.cashclose.ui

import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.ui.components.StatusTone
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * The sign picks the label and tone, and only positive deltas get an explicit plus.
 */
fun balanceStatus(deltaCents: Long): Pair<String, StatusTone> {
    return when {
        deltaCents < 0 -> "${MoneyFormatter.formatCents(deltaCents)} Faltante" to StatusTone.Error
        deltaCents > 0 -> "+${MoneyFormatter.formatCents(deltaCents)} Sobrante" to StatusTone.Warning
        else -> "${MoneyFormatter.formatCents(0)} Cuadrado" to StatusTone.Success
    }
}

fun formatDateTime(iso: String): String {
    val instant = parseInstant(iso)
    return instant?.let {
        "${it.dayOfMonth.padTwo()}/${it.monthNumber.padTwo()}/${it.year} \u00B7 ${it.formatTime()}"
    } ?: iso
}

fun formatShortDate(iso: String): String {
    val instant = parseInstant(iso)
    return instant?.let {
        "${it.dayOfMonth.padTwo()}/${it.monthNumber.padTwo()} ${it.formatTime()}"
    } ?: iso
}

/**
 * Converts to the device's current default zone, and any parse exception yields null.
 */
private fun parseInstant(iso: String): kotlinx.datetime.LocalDateTime? {
    return try {
        Instant.parse(iso).toLocalDateTime(TimeZone.currentSystemDefault())
    } catch (_: Exception) { null }
}

private fun kotlinx.datetime.LocalDateTime.formatTime(): String {
    return "${hour.padTwo()}:${minute.padTwo()}"
}

/**
 * For example, 7 becomes 07, and two-digit values pass unchanged.
 */
private fun Int.padTwo(): String = toString().padStart(2, '0')
