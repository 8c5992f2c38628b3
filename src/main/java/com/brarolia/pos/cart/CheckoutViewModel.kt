/*
 * Keeps the checkout screen state and turns a cart into a completed sale, or voids an existing
 * sale. State lives in a MutableStateFlow exposed as uiState. One-shot results go through a
 * buffered channel read as effects. open seeds a fresh state and updatePayment edits it.
 * confirmSale checks the payment and the stock, then writes the sale, the stock movement,
 * promotion usage, the outbox event and the cart deletion in one transaction block. voidSale
 * reverses a sale with the same pattern, and persistCart and syncCart save cart edits, with
 * syncCart first checking for a session claim conflict.
 */
package com.brarolia.pos.cart

import com.brarolia.pos.category.PriceTierRepository
import com.brarolia.pos.core.db.TransactionRunner
import com.brarolia.pos.core.logging.DelegatingLogger
import com.brarolia.pos.inventory.InventoryRepository
import com.brarolia.pos.inventory.InventorySession
import com.brarolia.pos.promotion.PromotionService
import com.brarolia.pos.sync.CajaSessionClaimer as CartClaimSync
import com.brarolia.pos.sync.CartRepository
import com.brarolia.pos.sync.DeviceLockState.Conflict as CartClaimConflict
import com.brarolia.pos.sync.DocumentNumberGenerator
import com.brarolia.pos.sync.OutboxRepository
import com.brarolia.pos.sync.SaleRepository
import com.brarolia.pos.shared.api.dto.CartStateDto
import com.brarolia.pos.shared.api.dto.PaymentDto
import com.brarolia.pos.shared.api.dto.PaymentMethod
import com.brarolia.pos.shared.api.dto.SaleDto
import com.brarolia.pos.shared.api.dto.SaleItemDto
import com.brarolia.pos.shared.api.dto.SaleEventEnvelopeDto
import com.brarolia.pos.shared.api.dto.SaleVoidedPayload
import com.brarolia.pos.shared.api.dto.PriceTierDto
import com.brarolia.pos.shared.api.pricing.PriceTierResolver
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
 * The work of every public method that suspends runs in the injected scope. priceTiers may be
 * null, and then each tier lookup receives an empty list.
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
    private val registerId: String,
    private val folioGenerator: DocumentNumberGenerator,
    private val promotions: PromotionService,
    private val priceTiers: PriceTierRepository? = null,
) {
    /** One-shot checkout events. */
    sealed class SaleEffect {
        /**
         * Carries the id and folio of the sale the transaction returned.
         */
        data class SaleConfirmed(val saleId: String, val folio: String) : SaleEffect()
        data class SaleVoided(val folio: String) : SaleEffect()
        data class ShowError(val message: String) : SaleEffect()
    }

    /**
     * Starts from a default CheckoutState, with no cart.
     */
    private val mutableState = MutableStateFlow(CheckoutState())
    /**
     * A buffered channel lets trySend hand over an effect without suspending, and receiveAsFlow
     * delivers each effect to one collector only.
     */
    private val mutableEffects = Channel<SaleEffect>(Channel.BUFFERED)

    val uiState: StateFlow<CheckoutState> = mutableState
    val effects: Flow<SaleEffect> = mutableEffects.receiveAsFlow()

    /**
     * Replaces the whole state and saves the cart without any claim conflict check.
     */
    fun persistCart(state: CheckoutState, cart: CartStateDto) {
        scope.launch {
            applyCart(state, cart)
        }
    }

    /**
     * Like persistCart, but first asks the claimer whether another device holds the session.
     */
    fun syncCart(state: CheckoutState, cart: CartStateDto) {
        scope.launch {
            // A failed conflict lookup is only logged; the cart is applied as usual.
            val conflict = runCatching { findClaimConflict(cart) }
                .onFailure { DelegatingLogger.logException(it) }
                .getOrNull()
            // On a conflict the given state is not applied and the cart is not saved; only the
            // syncing flag is cleared and the conflict is stored.
            if (conflict != null) {
                mutableState.value = mutableState.value.copy(isSyncingCart = false, cartClaimConflict = conflict)
                return@launch
            }
            applyCart(state, cart)
        }
    }

    /** Starts taking the payment of [cart]; [customerId] is the customer attached to the sale. */
    fun open(cart: CartStateDto, customerId: String?) {
        // Discards any previous error, confirming flag or payment input.
        mutableState.value = CheckoutState(cart = cart, customerId = customerId)
    }

    /** The payment as entered: the method and, for cash, the amount received as typed. */
    fun updatePayment(method: PaymentMethod, cashAmountText: String) {
        // Clears the error so a stale message goes away as soon as the payment is edited.
        mutableState.value = mutableState.value.copy(method = method, cashAmountText = cashAmountText, error = null)
    }

    /**
     * Completes the sale: folio, the sale with its lines and payment, stock taken down, promotion
     * usage and SALE_CREATED queued, all in one transaction; the paid cart is then deleted. A cash
     * amount short of the total, or a line beyond the stock under the "BLOCK" policy, is refused.
     */
    @OptIn(ExperimentalUuidApi::class)
    fun confirmSale() {
        val state = mutableState.value
        val cart = state.cart ?: return
        // isConfirming is set before the coroutine starts, so a second call made while the first
        // is still running returns here.
        if (state.isConfirming) return
        if (!state.isFullyPaid) {
            mutableState.value = state.copy(error = "El monto recibido no cubre el total")
            return
        }
        // Set synchronously, before launch, so the guard above sees it at once.
        mutableState.value = state.copy(isConfirming = true, error = null)
        scope.launch {
            try {
                // Under the "BLOCK" policy (the product's own, else the general one) a sale beyond the stock is refused.
                val short = cart.lines.groupBy { it.productId }.entries.firstOrNull { (id, lines) ->
                    (inventoryRepository.loadProductStockPolicy(id) ?: inventoryRepository.loadStockPolicy()) == "BLOCK" &&
                        lines.sumOf { it.quantityInBaseUnit } > inventoryRepository.loadStockLevel(id)
                }
                // Lines are summed per product. For example, two lines of 3 and 2 against a stock
                // of 4 give 5 > 4, and the sale is refused, naming the product of the first line.
                if (short != null) {
                    mutableState.value = mutableState.value.copy(isConfirming = false, error = "Sin stock suficiente de ${short.value.first().productName}")
                    return@launch
                }
                // One timestamp serves both the sale and its outbox envelope.
                val createdAt = Clock.System.now().toString()
                val saleId = Uuid.random().toString()
                val eventId = nextEventId()
                // A line that the cart priced by tiers keeps the canonical mark of its tier.
                val tierMarks = cart.lines.associate { line ->
                    line.lineId to line.tierApplied?.let { tierMark(line.quantityInBaseUnit, priceTiers?.fetchPriceTiers(line.productId).orEmpty()) }
                }
                // The folio is drawn inside the same block as the sale writes. Any exception
                // thrown here reaches the catch below and leaves the cart in place.
                val sale = transactionRunner.inTransaction {
                    val folio = folioGenerator.generateSalesFolio(tenantId, registerId)
                    // Each sale line gets a new id, and its tier mark is looked up by the cart
                    // line id; it is null for lines the cart did not price by tiers.
                    val lines = cart.lines.map {
                        SaleItemDto(
                            Uuid.random().toString(), it.productId, it.productName, it.sku, it.baseUnit, it.selectedUnit,
                            it.quantity, it.quantityInBaseUnit, it.unitPriceCents, it.lineTotalCents,
                            it.promotionId, it.promotionName, it.lineDiscountCents, tierMarks[it.lineId],
                        )
                    }
                    // The payment records the total; the change is what was received beyond it.
                    val dto = SaleDto(
                        saleId, folio, tenantId, tenantId, registerId, userId, "COMPLETED", lines,
                        listOf(PaymentDto(Uuid.random().toString(), state.method, cart.totalCents)),
                        cart.subtotalCents, cart.discountCents, cart.totalCents, state.changeCents, createdAt,
                        customerId = state.customerId,
                    )
                    // The sale is saved before the stock movement and the event that refer to it.
                    saleRepository.save(dto)
                    // Takes the stock down for every line, tagged with the sale id and folio.
                    inventoryRepository.createSale(InventorySession(tenantId, tenantId, registerId, userId), saleId, folio, lines)
                    // One application per promotion and sale, with the discount of all its lines.
                    lines.filter { it.promotionId != null }.groupBy { it.promotionId!! }.forEach { (id, promoted) ->
                        promotions.recordUsage(id, promoted.sumOf { it.lineDiscountCents }, Clock.System.now().epochSeconds)
                    }
                    // The sale goes into the envelope as a JSON element, and the whole envelope is
                    // then encoded to a string for the outbox.
                    val envelope = SaleEventEnvelopeDto(
                        eventId, tenantId, createdAt, "SALE_CREATED", json.encodeToJsonElement(SaleDto.serializer(), dto),
                    )
                    outboxRepository.enqueue(eventId, "SALE_CREATED", json.encodeToString(SaleEventEnvelopeDto.serializer(), envelope), tenantId)
                    // The paid cart is deleted as the last write of the block.
                    cartRepository.deleteCart(cart.cartId)
                    dto
                }
                // Resets to a default state before emitting the effect; the result of trySend is
                // not checked.
                mutableState.value = CheckoutState()
                mutableEffects.trySend(SaleEffect.SaleConfirmed(sale.id, sale.folio))
            } catch (e: Exception) {
                // Clearing isConfirming lets the user retry after an error.
                mutableState.value = mutableState.value.copy(isConfirming = false, error = "Error al registrar la venta: " + e.message)
            }
        }
    }

    /**
     * Loads the sale, refuses it if it is already voided or has returns, then writes the void
     * together with its stock return and outbox event.
     */
    fun voidSale(saleId: String, reason: String) {
        scope.launch {
            try {
                val voidedAt = Clock.System.now().toString()
                // A missing sale surfaces through the catch as "Error al anular venta: Venta no
                // encontrada".
                val sale = saleRepository.findById(saleId) ?: throw IllegalStateException("Venta no encontrada")
                // Refusals set only voidError; the dialog fields stay as they are.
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
                // The event id and envelope are built before the transaction, so only writes
                // happen inside it.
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
                    saleRepository.voidSale(saleId, voidedAt, reason, userId)
                    // Uses the branch and register stored on the sale itself, not this view
                    // model's register.
                    inventoryRepository.restoreStock(
                        InventorySession(tenantId, sale.branchId, sale.registerId, userId),
                        saleId,
                        sale.folio,
                        sale.lines,
                    )
                    // Recorded after the stock is restored, inside the same block.
                    inventoryRepository.recordVoid(saleId, voidedAt)
                    outboxRepository.enqueue(
                        eventId,
                        "SALE_VOIDED",
                        json.encodeToString(SaleEventEnvelopeDto.serializer(), envelope),
                        tenantId,
                    )
                }
                // Success closes the void dialog but leaves any earlier voidError in place.
                mutableState.value = mutableState.value.copy(
                    showVoidDialog = false,
                    voidSaleId = null,
                    voidReason = "",
                )
                mutableEffects.trySend(SaleEffect.SaleVoided(sale.folio))
            } catch (e: Exception) {
                // The exception message is appended; a null message is printed as "null".
                mutableState.value = mutableState.value.copy(voidError = "Error al anular venta: " + e.message)
            }
        }
    }

    /**
     * The state is published before the cart is saved, so the UI shows the edit even while the
     * save is still pending.
     */
    private suspend fun applyCart(state: CheckoutState, cart: CartStateDto) {
        mutableState.value = state
        cartRepository.save(cart)
    }

    /**
     * Only a Conflict result counts; any other claim result yields null.
     */
    private suspend fun findClaimConflict(cart: CartStateDto): CartClaimConflict? =
        cartClaimSync.claimSession(false) as? CartClaimConflict

    @OptIn(ExperimentalUuidApi::class)
    private fun nextEventId(): String = Uuid.random().toString()

    /** 'WHOLESALE' when a tier above the first one prices [quantity], 'RETAIL' when the first does; null without tiers. */
    private fun tierMark(quantity: Double, tiers: List<PriceTierDto>): String? =
        PriceTierResolver.resolveLineTotal(quantity, tiers)?.let { if (it.tierApplied.minQuantity > tiers.minOf { t -> t.minQuantity }) "WHOLESALE" else "RETAIL" }
}
