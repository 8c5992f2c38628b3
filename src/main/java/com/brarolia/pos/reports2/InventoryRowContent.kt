/*
 * Renders each lazy-list item index as a MovementSummary of the OperationRow at that index.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brarolia.pos.reports.OperationRow

class InventoryRowContent(private val rows: List<OperationRow>) : (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(indexParam: LazyItemScope, index: Int) {
        // The index must lie within rows, or the list lookup throws.
        MovementSummary(rows[index])
    }
}
