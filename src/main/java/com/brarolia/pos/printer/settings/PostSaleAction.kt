package com.brarolia.pos.printer.settings

import androidx.compose.e.h.e.d

/**
 * shortcut defaults to null; onClick comes last, so callers can pass it as a trailing lambda.
 */
internal data class PostSaleAction(
    val label: String,
    val icon: d,
    val enabled: Boolean,
    val loading: Boolean,
    val shortcut: String? = null,
    val onClick: () -> Unit,
)
