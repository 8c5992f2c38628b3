/*
 * Holds ready-made status chips as composable lambdas for @Composable () -> Unit slots, pairing
 * each label with a tone.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.runtime.Composable
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone

/**
 * Neutral tone marks a condition that does not stop the sale.
 */
internal val noBlockChip: @Composable () -> Unit = {
    StatusChip("No bloquea", tone = StatusTone.Neutral)
}

internal val blockedSaleChip: @Composable () -> Unit = {
    StatusChip("Bloquea la venta", tone = StatusTone.Error)
}

internal val blockedSaleAltChip: @Composable () -> Unit = {
    StatusChip("Bloquea la venta", tone = StatusTone.Error)
}
