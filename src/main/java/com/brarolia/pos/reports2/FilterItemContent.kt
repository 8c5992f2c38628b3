/*
 * Renders one active report filter as a removable input chip inside a lazy list item, chosen by
 * position from the list given at construction. Clicking the chip runs that filter's own onRemove
 * callback, so removal logic stays with the filter object. The close icon's accessibility
 * description repeats the filter label, so each chip is announced distinctly.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.InputChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.ThemeShapes
import com.brarolia.pos.core.theme.TextStyles as ThemeTypography

class FilterItemContent(private val items: List<ReportActiveFilter>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indices must lie within items.size, since list indexing throws on anything outside that
        // range.
        val filter = items[index]
        // With selected fixed at false the chip never shows a selected state, and a click anywhere
        // on it, label or close icon, calls onRemove.
        InputChip(
            selected = false,
            onClick = filter.onRemove,
            label = {
                Text(
                    text = filter.label,
                    style = ThemeTypography.getLabelTextStyle(),
                )
            },
            trailingIcon = {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Quitar filtro ${filter.label}",
                    modifier = Modifier.size(16.dp),
                )
            },
            shape = ThemeShapes.avatarSize,
            colors = InputChipDefaults.inputChipColors(
                containerColor = EnaroPalette.ice,
                labelColor = getDarkTextColor(),
                trailingIconColor = EnaroPalette.steel,
            ),
            border = null,
        )
    }
}
