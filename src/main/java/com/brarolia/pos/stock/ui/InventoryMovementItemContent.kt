package com.brarolia.pos.stock.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brarolia.pos.shared.api.dto.InventoryMovementDto

/**
 * Contenido de cada ítem de la lista de movimientos de inventario.
 */
class InventoryMovementItemContent(
    private val movements: List<InventoryMovementDto>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The scope goes unused; index must lie within movements, otherwise
        // IndexOutOfBoundsException is thrown.
        MovementItem(movements[index])
    }
}
