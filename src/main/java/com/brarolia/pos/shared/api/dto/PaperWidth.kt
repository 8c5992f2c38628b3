package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
enum class PaperWidth(
    /** Characters per line in the printer's normal font. */
    val chars: Int,
    /** Printable width in dots. */
    val dots: Int,
) {
    MM_58(32, 384),
    MM_80(48, 576),
}
