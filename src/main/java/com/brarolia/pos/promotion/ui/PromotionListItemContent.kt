/*
 * Renders one promotion per lazy list index through PromotionRow, with a remembered click handler
 * that passes the promotion to onSelect.
 */
package com.brarolia.pos.promotion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brarolia.pos.shared.api.dto.PromotionDto

internal class PromotionListItemContent(
    private val promotions: List<PromotionDto>,
    private val onSelect: (PromotionDto) -> Unit,
    private val selectedId: String?,
    private val content: (@Composable (PromotionDto) -> Unit)?,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val promotion = promotions[index]
        // Cached click handler, rebuilt when callback or promotion change.
        val onClick = remember(onSelect, promotion) { PromotionClickAction(onSelect, promotion) }
        // The row counts as selected only when its id equals selectedId.
        val selected = selectedId == promotion.id
        // With no content lambda the row gets a null detail; otherwise each row gets a slot that
        // renders content for its own promotion.
        val detail: (@Composable () -> Unit)? = content?.let { c -> @Composable { PromotionDetailContent(c, promotion).invoke() } }
        PromotionRow(promotion, onClick, selected = selected, detail = detail)
    }
}
