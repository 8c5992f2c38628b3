/*
 * Shift screen state: gate status, opening flag and suggested fund in cents.
 */
package com.brarolia.pos.cart

data class ShiftUiState(
    val gate: ShiftState = ShiftState.Loading,
    val opening: Boolean = false,
    val suggestedFundCents: Long = 0L,
)
