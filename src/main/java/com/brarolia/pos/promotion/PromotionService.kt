package com.brarolia.pos.promotion

import com.brarolia.pos.shared.api.dto.CreatePromotionRequest
import com.brarolia.pos.shared.api.dto.PromotionDto
import com.brarolia.pos.shared.api.dto.UpdatePromotionRequest
import com.brarolia.pos.shared.api.pricing.PromotionEngine
import com.brarolia.pos.shared.api.pricing.PromotionManualStatus

/**
 * [now] is the time against which effective status and evaluability are resolved.
 */
interface PromotionService {
    fun listPromotions(now: Long): List<PromotionDto>
    fun createPromotion(request: CreatePromotionRequest, createdBy: String, now: Long): PromotionDto
    /**
     * Returns null when no promotion has [id]; otherwise the stored state after the update.
     */
    fun updatePromotion(id: String, request: UpdatePromotionRequest, now: Long): PromotionDto?
    /** Returns null when the promotion does not exist. */
    fun changeManualStatus(id: String, manualStatus: PromotionManualStatus, now: Long): PromotionDto?
    fun deletePromotion(id: String, now: Long)
    /**
     * Each call counts one application and adds [appliedDiscountCents] to the promotion's discount
     * total.
     */
    fun recordUsage(id: String, appliedDiscountCents: Long, now: Long)
    fun listCategoryOptions(): List<CategoryOption>

    /** Promotions that can be evaluated at [now], each with the product or category it targets. */
    fun listEvaluablePromotions(now: Long): List<EvaluablePromotion>

    data class CategoryOption(val id: String, val name: String)

    /** [candidate] together with its target [productId] or [categoryId], if any. */
    data class EvaluablePromotion(
        val candidate: PromotionEngine.PromotionCandidate,
        val productId: String?,
        val categoryId: String?,
    )
}
