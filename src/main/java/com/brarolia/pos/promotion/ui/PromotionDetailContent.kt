package com.brarolia.pos.promotion.ui

import androidx.compose.d.n
import com.brarolia.pos.shared.api.dto.PromotionDto

internal class PromotionDetailContent(
    private val content: (PromotionDto, n, Int) -> Unit,
    private val promotion: PromotionDto,
) : (n, Int) -> Unit {
    override fun invoke(p1: n, p2: Int) {
        // The first argument is false only when p2's low bits are 2. content always receives 0 as
        // its flags.
        if (p1.a((p2 and 3) != 2, p2 and 1)) {
            content(promotion, p1, 0)
        } else {
            p1.n()
        }
    }
}
