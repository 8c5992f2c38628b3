/*
 * Zero-argument click handler that passes its fixed promotion to onSelect each time it is invoked.
 */
package com.brarolia.pos.promotion.ui

import com.brarolia.pos.shared.api.dto.PromotionDto

internal class PromotionClickAction(
    private val onSelect: (PromotionDto) -> Unit,
    private val promotion: PromotionDto,
) : () -> Unit {
    override fun invoke() = onSelect(promotion)
}
