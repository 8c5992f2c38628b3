package com.brarolia.pos.promotion.editor

import com.brarolia.pos.inventory.InventoryApi as InventoryApiService
import com.brarolia.pos.inventory.ProductLite
import com.brarolia.pos.promotion.PromotionService
import com.brarolia.pos.shared.api.dto.CreatePromotionRequest
import com.brarolia.pos.shared.api.dto.PromotionDto
import com.brarolia.pos.shared.api.dto.UpdatePromotionRequest
import com.brarolia.pos.shared.api.pricing.PromotionManualStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * State of the promotions screen and its editor. Times are epoch seconds, the unit the cart
 * evaluates promotions with; dates are typed as AAAA-MM-DD and the end date counts as a whole day.
 */
class PromotionStore(
    private val promotionService: PromotionService,
    private val inventoryApi: InventoryApiService,
    private val scope: CoroutineScope,
    private val ownerId: () -> String,
    private val now: () -> Long = { Clock.System.now().epochSeconds },
) {
    // Single source of the screen state; every change goes through updateUiState, which swaps in a
    // transformed copy, so collectors of state always see whole PromotionUiState values.
    private val mutableState = MutableStateFlow(PromotionUiState())
    val state: StateFlow<PromotionUiState> = mutableState.asStateFlow()
    // Holds the delayed product search from the latest ProductQueryChanged, so the next keystroke
    // can cancel it before it runs.
    private var searchJob: Job? = null

    // notice reports a finished create, update or delete, and error reports a failed status change
    // or delete; problems found while saving go to the form's saveError instead.
    data class PromotionUiState(
        val promotions: List<PromotionDto> = emptyList(),
        val categories: List<PromotionService.CategoryOption> = emptyList(),
        val form: PromotionFormState? = null,
        val notice: String? = null,
        val error: String? = null,
    )

    /** The editor's fields as typed. A promotion that has been applied opens locked. */
    data class PromotionFormState(
        val id: String? = null,
        val name: String = "",
        val description: String = "",
        val discountType: String = "PERCENTAGE",
        val discountValue: String = "",
        val targetType: String = "PRODUCT",
        val selectedProductId: String? = null,
        val selectedProductName: String? = null,
        val selectedCategoryId: String? = null,
        val selectedCategoryName: String? = null,
        val productQuery: String = "",
        val productResults: List<ProductLite> = emptyList(),
        val startDate: String = "",
        val endDate: String = "",
        val priority: String = "0",
        val usageLimit: String = "",
        val discountCap: String = "",
        val isLocked: Boolean = false,
        val statusNote: String? = null,
        val isSaving: Boolean = false,
        val saveError: String? = null,
    ) {
        /**
         * An id means the form was opened from a stored promotion, and savePromotion then updates
         * it instead of creating a new one.
         */
        val isEditing: Boolean get() = id != null
    }

    sealed interface PromotionAction {
        data class EditPromotion(val promotion: PromotionDto?) : PromotionAction
        data class NameChanged(val value: String) : PromotionAction
        data class DescriptionChanged(val value: String) : PromotionAction
        data class TypeSelected(val value: String) : PromotionAction
        data class ValueChanged(val value: String) : PromotionAction
        data class ScopeChanged(val value: String) : PromotionAction
        data class CategorySelected(val id: String) : PromotionAction
        data class ProductQueryChanged(val value: String) : PromotionAction
        data class PromotionSelectedEvent(val product: ProductLite) : PromotionAction
        data class StartChanged(val value: String) : PromotionAction
        data class EndChanged(val value: String) : PromotionAction
        data class PriorityChanged(val value: String) : PromotionAction
        data class UsageLimitChanged(val value: String) : PromotionAction
        data class DiscountCapChanged(val value: String) : PromotionAction
        data class ActiveChanged(val active: Boolean) : PromotionAction
        data class Save(val publish: Boolean) : PromotionAction
        data class DeletePromotion(val id: String) : PromotionAction
        data class ChangePromotionStatus(val id: String) : PromotionAction
        data class PausePromotion(val id: String) : PromotionAction
        data object Reset : PromotionAction
    }

    // The read and the write of mutableState.value are two separate steps, so each transform works
    // on the value current when it is called.
    private fun updateUiState(transform: PromotionUiState.() -> PromotionUiState) {
        mutableState.value = mutableState.value.transform()
    }

    // When no form is open, form stays null and the transform is skipped, so field edits and late
    // search results that arrive after Reset or a successful save are dropped.
    private fun updateFormState(transform: PromotionFormState.() -> PromotionFormState) =
        updateUiState { copy(form = form?.transform()) }

    /** Re-reads the promotions and the category options. */
    fun onUiStateChange() = updateUiState {
        // The promotion list is fetched for the current now(), so two refreshes can return
        // different lists as time passes.
        copy(promotions = promotionService.listPromotions(now()), categories = promotionService.listCategoryOptions())
    }

    fun dispatch(action: PromotionAction) {
        // Most actions only copy typed text into the form; only the search, save, delete and
        // status actions reach the services.
        when (action) {
            is PromotionAction.EditPromotion -> updateUiState { copy(form = action.promotion?.toForm() ?: PromotionFormState(), notice = null) }
            is PromotionAction.NameChanged -> updateFormState { copy(name = action.value) }
            is PromotionAction.DescriptionChanged -> updateFormState { copy(description = action.value) }
            is PromotionAction.TypeSelected -> updateFormState { copy(discountType = action.value) }
            is PromotionAction.ValueChanged -> updateFormState { copy(discountValue = action.value) }
            is PromotionAction.ScopeChanged -> updateFormState { copy(targetType = action.value) }
            is PromotionAction.CategorySelected -> updateFormState {
                // The name is looked up in the categories loaded by onUiStateChange; an id missing
                // from that list leaves selectedCategoryName null.
                copy(selectedCategoryId = action.id, selectedCategoryName = state.value.categories.firstOrNull { it.id == action.id }?.name)
            }
            is PromotionAction.ProductQueryChanged -> {
                updateFormState { copy(productQuery = action.value) }
                // Each keystroke cancels the pending search, so only the last text typed runs.
                searchJob?.cancel()
                searchJob = scope.launch {
                    // The search waits 250 ms; a keystroke within that time cancels this job, so
                    // typing three letters quickly runs one search with the full text.
                    delay(250)
                    searchPromotions(action.value)
                }
            }
            is PromotionAction.PromotionSelectedEvent -> updateFormState {
                // Clearing productResults closes the result list once a product is picked, while
                // productQuery keeps the typed text.
                copy(selectedProductId = action.product.id, selectedProductName = action.product.name, productResults = emptyList())
            }
            is PromotionAction.StartChanged -> updateFormState { copy(startDate = action.value) }
            is PromotionAction.EndChanged -> updateFormState { copy(endDate = action.value) }
            is PromotionAction.PriorityChanged -> updateFormState { copy(priority = action.value) }
            is PromotionAction.UsageLimitChanged -> updateFormState { copy(usageLimit = action.value) }
            is PromotionAction.DiscountCapChanged -> updateFormState { copy(discountCap = action.value) }
            is PromotionAction.ActiveChanged -> state.value.form?.id?.let {
                // Only a stored promotion can be toggled; on a new form id is null and the switch
                // does nothing.
                setStatus(it, if (action.active) PromotionManualStatus.PUBLISHED else PromotionManualStatus.PAUSED)
            }
            is PromotionAction.Save -> state.value.form?.let { form -> scope.launch { save(form, action.publish) } }
            is PromotionAction.DeletePromotion -> scope.launch { deletePromotion(action.id) }
            is PromotionAction.ChangePromotionStatus -> setStatus(action.id, PromotionManualStatus.PUBLISHED)
            is PromotionAction.PausePromotion -> setStatus(action.id, PromotionManualStatus.PAUSED)
            // Only the form is cleared; a pending search may still finish, but updateFormState
            // then finds no form and drops its results.
            PromotionAction.Reset -> updateUiState { copy(form = null) }
        }
    }

    // Runs on the caller's thread and reloads the list on success and on failure alike, so the
    // screen shows whatever status the service kept.
    private fun setStatus(id: String, status: PromotionManualStatus) {
        runCatching { promotionService.changeManualStatus(id, status, now()) }
            .onFailure { updateUiState { copy(error = it.message ?: "No se pudo actualizar") } }
        onUiStateChange()
    }

    /** Checks the typed dates and amounts, then saves; an end before the start is refused. */
    private suspend fun save(form: PromotionFormState, publishAfterSave: Boolean) {
        // The system zone is also used by toForm, so a saved range reopens showing the same days
        // it was saved with.
        val zone = TimeZone.currentSystemDefault()
        // LocalDate.parse takes ISO text, so anything not in AAAA-MM-DD form throws and becomes
        // null here.
        val start = runCatching { LocalDate.parse(form.startDate.trim()) }.getOrNull()
        val end = runCatching { LocalDate.parse(form.endDate.trim()) }.getOrNull()
        val value = form.discountValue.trim().toDoubleOrNull()
        // Checks run in order and only the first failure is shown: unreadable dates, then a
        // reversed range, then the amount, so "0" or "abc" as the value is reported only when both
        // dates are valid.
        val error = when {
            start == null || end == null -> "Fecha inválida: usa AAAA-MM-DD"
            end < start -> "La fecha de fin no puede ser anterior a la de inicio"
            value == null || value <= 0.0 -> "Ingresa un valor de descuento"
            else -> null
        }
        if (error != null) {
            updateFormState { copy(saveError = error) }
            return
        }
        // start and end are non-null here, because error is null only when both dates parsed.
        savePromotion(
            promotion = form,
            startsAt = start!!.atStartOfDayIn(zone).epochSeconds,
            // The end day is included, so the promotion ends when the next day starts.
            endsAt = end!!.plus(1, DateTimeUnit.DAY).atStartOfDayIn(zone).epochSeconds,
            publishAfterSave = publishAfterSave,
        )
    }

    @Suppress("LongMethod")
    suspend fun savePromotion(
        promotion: PromotionFormState,
        startsAt: Long,
        endsAt: Long,
        publishAfterSave: Boolean,
    ) {
        // Failure sets isSaving back to false. Success closes the form, changes the notice and
        // calls onUiStateChange.
        updateFormState { copy(isSaving = true) }

        // Any exception from building the request or from the service calls ends up in onFailure
        // below.
        runCatching {
            val existingPromotionId = promotion.id
            // Only the selection that matches targetType is sent, so a product chosen before
            // switching to CATEGORY is dropped, and the other way round.
            val productId = promotion.selectedProductId.takeIf { promotion.targetType == "PRODUCT" }
            val categoryId = promotion.selectedCategoryId.takeIf { promotion.targetType == "CATEGORY" }
            // A new promotion passes publishAfterSave inside the create request, while an existing
            // one is updated first and then published by a second call.
            if (existingPromotionId == null) {
                // A blank or non-integer usage limit is sent as null, which means no cap.
                promotionService.createPromotion(
                    request = CreatePromotionRequest(
                        promotion.name.trim(),
                        promotion.description.trim().ifBlank { null },
                        promotion.discountType,
                        promotion.discountValue.trim().toDouble(),
                        promotion.targetType,
                        productId,
                        categoryId,
                        promotion.priority.trim().toLongOrNull() ?: 0L,
                        startsAt,
                        endsAt,
                        promotion.usageLimit.trim().toIntOrNull(),
                        promotion.discountCap.trim().toDoubleOrNull()?.let { Math.round(it * 100) },
                        publishAfterSave,
                    ),
                    createdBy = ownerId(),
                    now = now(),
                )
            } else {
                // Priority defaults to 0 when blank or not a whole number, and the cap is
                // converted to cents with rounding: "12.5" becomes 1250 and "0.125" becomes 13.
                promotionService.updatePromotion(
                    id = existingPromotionId,
                    request = UpdatePromotionRequest(
                        promotion.name.trim(),
                        promotion.description.trim().ifBlank { null },
                        promotion.discountType,
                        promotion.discountValue.trim().toDouble(),
                        promotion.targetType,
                        productId,
                        categoryId,
                        promotion.priority.trim().toLongOrNull() ?: 0L,
                        startsAt,
                        endsAt,
                        promotion.usageLimit.trim().toIntOrNull(),
                        promotion.discountCap.trim().toDoubleOrNull()?.let { Math.round(it * 100) },
                    ),
                    now = now(),
                )
                // With publishAfterSave false, the status is left as it was, so an already
                // published promotion stays published after the update.
                if (publishAfterSave) {
                    // This runs only after the update succeeded, so a failure here still reaches
                    // onFailure and shows saveError even though the edits were stored.
                    promotionService.changeManualStatus(
                        id = existingPromotionId,
                        manualStatus = PromotionManualStatus.PUBLISHED,
                        now = now(),
                    )
                }
            }
        }.onFailure { throwable ->
            updateFormState {
                // The form stays open with the typed values so the user can correct and retry; the
                // previous saveError is replaced, not cleared, on the next attempt.
                copy(
                    isSaving = false,
                    saveError = throwable.message ?: "No se pudo guardar",
                )
            }
        }.onSuccess {
            // The notice wording depends on whether the form had an id, which is the same test
            // that chose create or update above.
            updateUiState {
                copy(
                    form = null,
                    notice = if (promotion.id == null) "Promoción creada" else "Promoción actualizada",
                )
            }
            // Reloads the list so the new or changed promotion appears right after the form
            // closes.
            onUiStateChange()
        }
    }

    // Closes whatever form is open once the delete succeeds, even when the form was editing a
    // different promotion.
    suspend fun deletePromotion(promotionId: String) {
        runCatching {
            // now() is passed through to the service along with the id.
            promotionService.deletePromotion(id = promotionId, now = now())
        }.onFailure { throwable ->
            updateUiState {
                // A failed delete keeps the form and list as they were and only sets the
                // screen-level error.
                copy(
                    error = throwable.message ?: "No se pudo eliminar",
                )
            }
        }.onSuccess {
            updateUiState {
                copy(
                    form = null,
                    notice = "Promoción eliminada",
                )
            }
            // Reloads the list so the deleted promotion disappears from the screen.
            onUiStateChange()
        }
    }

    // Searches products by the trimmed text, even when that text is empty.
    suspend fun searchPromotions(query: String) {
        // Failures are ignored, so the previous results stay on screen when the search fails.
        runCatching { inventoryApi.searchProducts(query.trim()) }
            .onSuccess { results ->
                updateFormState {
                    copy(
                        productResults = results,
                    )
                }
            }
    }

    private fun PromotionDto.toForm(): PromotionFormState {
        val zone = TimeZone.currentSystemDefault()
        // Turns stored epoch seconds into a calendar day in the zone chosen above.
        fun day(seconds: Long) = kotlinx.datetime.Instant.fromEpochSeconds(seconds).toLocalDateTime(zone).date
        // Each field is turned back into text as the editor expects it; discountValue comes out in
        // Double form, so a stored 10.0 shows as "10.0", and targetType is taken from the dto's
        // scope field.
        return PromotionFormState(
            id = id,
            name = name,
            description = description.orEmpty(),
            discountType = discountType,
            discountValue = discountValue.toString(),
            targetType = scope,
            selectedProductId = productId,
            selectedProductName = productName,
            selectedCategoryId = categoryId,
            selectedCategoryName = categoryName,
            startDate = day(startsAt).toString(),
            // ends_at is the start of the day after the last one.
            endDate = day(endsAt).plus(-1, DateTimeUnit.DAY).toString(),
            priority = priority.toString(),
            usageLimit = maxApplications?.toString().orEmpty(),
            discountCap = maxDiscountCents?.let { (it / 100.0).toString() }.orEmpty(),
            // Once applied in a sale, a promotion can no longer be edited.
            isLocked = currentApplications > 0,
            statusNote = if (currentApplications > 0) "Aplicada $currentApplications veces" else null,
        )
    }
}
