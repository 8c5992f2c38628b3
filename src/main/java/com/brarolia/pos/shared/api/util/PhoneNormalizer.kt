package com.brarolia.pos.shared.api.util

/** Customer phones in the form kept in phone_normalized and used to find duplicates. */
object PhoneNormalizer {
    /** The [MxPhone] form of [raw]; null for a missing or invalid number. */
    fun normalize(raw: String?): String? = raw?.let(MxPhone::normalize)
}
