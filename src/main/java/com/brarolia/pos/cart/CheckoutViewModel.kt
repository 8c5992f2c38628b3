package com.brarolia.pos.cart

import com.brarolia.pos.core.db.TransactionRunner
import com.brarolia.pos.core.logging.DelegatingLogger
import com.brarolia.pos.inventory.InventoryRepository
import com.brarolia.pos.inventory.InventorySession
import com.brarolia.pos.sync.OutboxRepository
import com.brarolia.pos.sync.SaleRepository
import com.brarolia.pos.shared.api.dto.CartStateDto
import com.brarolia.pos.shared.api.dto.SaleEventEnvelopeDto
import com.brarolia.pos.shared.api.dto.SaleVoidedPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Each public action runs in its own coroutine on scope and reports results through uiState and
 * effects; callers do not wait for completion.
 */
class CheckoutViewModel(
    private val scope: CoroutineScope,
    private val cartRepository: CartRepository,
    private val cartClaimSync: CartClaimSync,
    private val saleRepository: SaleRepository,
    private val inventoryRepository: InventoryRepository,
    private val outboxRepository: OutboxRepository,
    private val transactionRunner: TransactionRunner,
    private val json: Json,
    private val tenantId: String,
    private val userId: String,
) {
    private val mutableState = MutableStateFlow(CheckoutState())
    /**
     * Each effect reaches only one collector, and because trySend does not suspend, an effect is
     * dropped once the buffer is full.
     */
    private val mutableEffects = Channel<SaleEffect>(Channel.BUFFERED)

    val uiState: StateFlow<CheckoutState> = mutableState
    val effects: Flow<SaleEffect> = mutableEffects.receiveAsFlow()

    fun persistCart(state: CheckoutState, cart: CartStateDto) {
        scope.launch {
            applyCart(state, cart)
        }
    }

    fun syncCart(state: CheckoutState, cart: CartStateDto) {
        scope.launch {
            // A failed conflict lookup is only logged; the cart is applied as usual.
            val conflict = runCatching { findClaimConflict(cart) }
                .onFailure { DelegatingLogger.report(it) }
                .getOrNull()
            if (conflict != null) {
                // On a conflict the cart is neither saved nor shown; only the conflict is exposed.
                mutableState.value = mutableState.value.copy(isSyncingCart = false, cartClaimConflict = conflict)
                return@launch
            }
            applyCart(state, cart)
        }
    }

    fun voidSale(saleId: String, reason: String) {
        scope.launch {
            try {
                // One timestamp is shared by the envelope, markVoided and recordVoid so they
                // agree.
                val voidedAt = Clock.System.now().toString()
                // A missing sale ends in the catch below and is shown as voidError.
                val sale = saleRepository.findSale(saleId) ?: throw IllegalStateException("Venta no encontrada")
                // This check runs before the transaction, so an already voided sale does not get
                // its stock restored again.
                if (sale.status == "VOIDED") {
                    mutableState.value = mutableState.value.copy(voidError = "La venta ya fue anulada")
                    return@launch
                }
                if (inventoryRepository.hasReturns(saleId)) {
                    mutableState.value = mutableState.value.copy(
                        voidError = "La venta tiene devoluciones registradas; no puede anularse",
                    )
                    return@launch
                }
                // The same id keys the outbox entry and the envelope stored in it.
                val eventId = nextEventId()
                val payload = SaleVoidedPayload(saleId, reason, userId, sale.folio)
                val envelope = SaleEventEnvelopeDto(
                    eventId,
                    tenantId,
                    voidedAt,
                    "SALE_VOIDED",
                    json.encodeToJsonElement(SaleVoidedPayload.serializer(), payload),
                )
                // The void, the stock return and the outbox event are written together.
                transactionRunner.inTransaction {
                    saleRepository.markVoided(saleId, voidedAt, reason, userId)
                    inventoryRepository.restoreStock(
                        InventorySession(tenantId, sale.branchId, sale.registerId, userId),
                        saleId,
                        sale.folio,
                        sale.lines,
                    )
                    inventoryRepository.recordVoid(saleId, voidedAt)
                    outboxRepository.enqueue(
                        eventId,
                        "SALE_VOIDED",
                        json.encodeToString(SaleEventEnvelopeDto.serializer(), envelope),
                        tenantId,
                    )
                }
                // This is reached only after the transaction succeeds; on any failure the dialog
                // stays open with voidError set.
                mutableState.value = mutableState.value.copy(
                    showVoidDialog = false,
                    voidSaleId = null,
                    voidReason = "",
                )
                mutableEffects.trySend(SaleEffect.SaleVoided(sale.folio))
            } catch (e: Exception) {
                mutableState.value = mutableState.value.copy(voidError = "Error al anular venta: " + e.message)
            }
        }
    }

    private suspend fun applyCart(state: CheckoutState, cart: CartStateDto) {
        // The new state is published before the save, so the UI updates even if saving fails.
        mutableState.value = state
        cartRepository.save(cart)
    }

    private suspend fun findClaimConflict(cart: CartStateDto): CartClaimConflict? =
        cartClaimSync.findConflict(cart)

    @OptIn(ExperimentalUuidApi::class)
    private fun nextEventId(): String = Uuid.random().toString()
}
