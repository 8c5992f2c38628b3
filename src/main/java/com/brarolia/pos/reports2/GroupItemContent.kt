/*
 * Renders one report KPI in a lazy list item, picking it by index from the list given at
 * construction.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class GroupItemContent(private val items: List<ReportKpi>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item receives the same fixed 150 dp width modifier.
        showItem(
            item = items[index],
            modifier = Modifier.width(150.dp),
        )
    }
}
