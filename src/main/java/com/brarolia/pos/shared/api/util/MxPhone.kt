package com.brarolia.pos.shared.api.util

/**
 * Mexican phone numbers: the 10-digit national number, as WhatsApp links use after the "52"
 * country code.
 */
object MxPhone {
    /**
     * Digits of [raw] without separators or the country code ("52", or "521" as older mobile
     * numbers were written); null unless exactly 10 digits remain.
     */
    fun normalize(raw: String): String? {
        val digits = raw.filter(Char::isDigit)
        val national = when {
            digits.length == 12 && digits.startsWith("52") -> digits.drop(2)
            digits.length == 13 && digits.startsWith("521") -> digits.drop(3)
            else -> digits
        }
        return national.takeIf { it.length == 10 }
    }
}
