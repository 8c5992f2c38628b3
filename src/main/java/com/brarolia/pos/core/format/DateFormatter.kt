package com.brarolia.pos.core.format

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Formats an ISO-8601 instant as DD/MM/YYYY in the device's timezone; returns the input unchanged if it can't be parsed. */
fun formatDate(iso: String): String = runCatching {
    // Uses the device's zone, so one instant can show a different day on devices elsewhere.
    val dt = Instant.parse(iso).toLocalDateTime(TimeZone.currentSystemDefault())
    "${dt.dayOfMonth.pad()}/${dt.monthNumber.pad()}/${dt.year}"
}.getOrElse { iso }

/**
 * Pads to two digits: 5 becomes "05".
 */
private fun Int.pad() = toString().padStart(2, '0')
