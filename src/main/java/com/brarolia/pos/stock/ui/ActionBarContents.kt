/*
 * Holds composable lambdas as fields so screens can pass ready-made content into slots; each field
 * forwards to one private render function, and two of those functions emit no UI.
 */
package com.brarolia.pos.stock.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ActionBarContents {

    /**
     * Because these are vals on an object, each lambda is created once and reused across
     * compositions.
     */
    val closeActionContent: @Composable () -> Unit = { renderCloseAction() }
    val movementTitleContent: @Composable () -> Unit = { renderMovementTitle() }
    val batchIconContent: @Composable () -> Unit = { renderBatchIcon() }

    val emptyStateContent: @Composable () -> Unit = { renderEmptyState() }

    val emptySlotContent: @Composable () -> Unit = { renderEmptySlot() }

    @Composable private fun renderCloseAction() {
        // The Spanish description is what accessibility services announce for this icon.
        Icon(Icons.Default.Close, "Cerrar acciones")
    }

    @Composable private fun renderMovementTitle() {
        Text(text = "Movimiento")
    }

    @Composable private fun renderBatchIcon() {
        Icon(Icons.Default.Add, null)
    }

    @Composable private fun renderEmptyState() {
    }

    @Composable private fun renderEmptySlot() {
    }
}
