package com.brarolia.pos.postsale

/**
 * Flags for auto-printing, for showing a dialog, and for which of four actions to display.
 */
data class PostSaleDecision(
    val autoPrint: Boolean,
    val showDialog: Boolean,
    val showPrint: Boolean,
    val showDrawer: Boolean,
    val showEmail: Boolean,
    val showWhatsApp: Boolean,
)
