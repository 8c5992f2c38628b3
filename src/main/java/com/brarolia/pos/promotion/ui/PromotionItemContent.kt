/*
 * Draws one clickable product row for a lazy list index: a tinted icon box beside a column that
 * shows the product's name and SKU. Tapping runs a remembered ItemClickAction, which dispatches
 * PromotionSelectedEvent for that product to the store before calling onSelect. An index outside
 * promotions throws during the list lookup.
 */
package com.brarolia.pos.promotion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.theme.ThemeShapes
import com.brarolia.pos.inventory.ProductLite
import com.brarolia.pos.promotion.editor.PromotionStore

internal class PromotionItemContent(
    private val promotions: List<ProductLite>,
    private val store: PromotionStore,
    private val onSelect: () -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val promotion = promotions[index]
        // Cached click handler, rebuilt when store, item or callback change.
        val onClick = remember(store, promotion, onSelect) { ItemClickAction(store, promotion, onSelect) }
        // Row: icon box followed by the text column.
        Row(
            modifier = Modifier.fillMaxWidth().clip(ThemeShapes.shapes.rowShape).clickable(onClick = onClick).padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With the 12dp gap, this 38dp box uses 50dp of the padded row width, and the weighted
            // column takes the rest.
            Box(
                modifier = Modifier.size(38.dp).clip(ThemeShapes.shapes.iconShape).background(PosColors.iconContainer),
                contentAlignment = Alignment.Center,
            ) {
                // A null content description leaves the icon out of accessibility announcements.
                Icon(Icons.Outlined.Inventory2, null, Modifier.size(18.dp), PosColors.textSecondary)
            }
            Column(modifier = Modifier.weight(1f)) {
                // The name is limited to one line and ellipsized, while the SKU below has no line
                // limit and may wrap.
                Text(promotion.name, color = PosColors.textPrimary, overflow = TextOverflow.Ellipsis, maxLines = 1, style = PosTypography.titleStyle)
                Text(promotion.sku, color = PosColors.textSecondary, style = PosTypography.captionStyle)
            }
        }
    }
}
