/*
 * Binds one promotion to a composable content lambda so that the promotion can be rendered through
 * a no-argument call.
 */
package com.brarolia.pos.promotion.ui

import androidx.compose.runtime.Composable
import com.brarolia.pos.shared.api.dto.PromotionDto

internal class PromotionDetailContent(
    private val content: @Composable (PromotionDto) -> Unit,
    private val promotion: PromotionDto,
) {
    @Composable
    fun invoke() {
        content(promotion)
    }
}
