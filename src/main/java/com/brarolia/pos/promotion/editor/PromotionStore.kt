package com.brarolia.pos.promotion.editor

import com.brarolia.pos.feature.inventory.data.InventoryApiService
import com.brarolia.pos.promotion.PromotionService
import com.brarolia.pos.shared.api.dto.CreatePromotionRequest
import com.brarolia.pos.shared.api.dto.UpdatePromotionRequest
import com.brarolia.pos.shared.api.pricing.PromotionManualStatus

internal class PromotionStore(
    private val promotionService: PromotionService,
    private val inventoryApi: InventoryApiService,
    private val ownerId: () -> Long,
    private val onUiStateChange: () -> Unit,
    private val updateUiState: (PromotionUiState.() -> PromotionUiState) -> Unit,
    private val updateFormState: (PromotionFormState.() -> PromotionFormState) -> Unit,
    private val parseId: (String) -> Long?,
) {

    @Suppress("LongMethod")
    suspend fun savePromotion(
        promotion: PromotionFormState,
        startDate: String,
        endDate: String,
        startsAtMillis: Long,
        endsAtMillis: Long,
        publishAfterSave: Boolean,
    ) {
        // Failure sets isSaving back to false. Success changes only the notice and calls
        // onUiStateChange.
        updateFormState { copy(isSaving = true) }

        runCatching {
            val existingPromotionId = promotion.id
            if (existingPromotionId == null) {
                // maxUses falls back to 0 when it is not an integer, while a blank or non-integer
                // minimumQuantity is sent as null.
                promotionService.createPromotion(
                    request = CreatePromotionRequest(
                        promotion.name.trim(),
                        promotion.description.trim().ifBlank { null },
                        promotion.type,
                        promotion.discount.trim().toDouble(),
                        promotion.discountType,
                        startDate,
                        endDate,
                        startsAtMillis,
                        endsAtMillis,
                        promotion.maxUses.toIntOrNull() ?: 0,
                        promotion.minimumQuantity.trim().toIntOrNull(),
                        parseId(promotion.categoryId),
                        publishAfterSave,
                    ),
                    image = null,
                    ownerId = ownerId(),
                )
            } else {
                promotionService.updatePromotion(
                    promotionId = existingPromotionId,
                    request = UpdatePromotionRequest(
                        promotion.name.trim(),
                        promotion.description.trim().ifBlank { null },
                        promotion.type,
                        promotion.discount.trim().toDouble(),
                        promotion.discountType,
                        startDate,
                        endDate,
                        startsAtMillis,
                        endsAtMillis,
                        promotion.maxUses.toIntOrNull() ?: 0,
                        promotion.minimumQuantity.trim().toIntOrNull(),
                        parseId(promotion.categoryId),
                    ),
                    ownerId = ownerId(),
                )
                // The update request has no publish field, so publishing is a separate call. It
                // runs only if the update succeeded. If publishing fails, the update is kept and
                // the failure still shows as saveError.
                if (publishAfterSave) {
                    promotionService.changeManualStatus(
                        promotionId = existingPromotionId,
                        manualStatus = PromotionManualStatus.PUBLISHED,
                        ownerId = ownerId(),
                    )
                }
            }
        }.onFailure { throwable ->
            updateFormState {
                copy(
                    isSaving = false,
                    saveError = throwable.message ?: "No se pudo guardar",
                )
            }
        }.onSuccess {
            updateUiState {
                copy(
                    notice = if (promotion.id == null) "Promoción creada" else "Promoción actualizada",
                )
            }
            onUiStateChange()
        }
    }

    suspend fun deletePromotion(promotionId: String) {
        runCatching {
            promotionService.deletePromotion(promotionId = promotionId, ownerId = ownerId())
        }.onFailure { throwable ->
            updateUiState {
                copy(
                    error = throwable.message ?: "No se pudo eliminar",
                )
            }
        }.onSuccess {
            updateUiState {
                copy(
                    notice = "Promoción eliminada",
                )
            }
            onUiStateChange()
        }
    }

    suspend fun searchPromotions(query: String) {
        // Failures are dropped, so the previous results stay unchanged.
        runCatching { inventoryApi.loadReturn(query.trim()) }
            .onSuccess { results ->
                updateFormState {
                    copy(
                        results = results,
                    )
                }
            }
    }
}
