/*
 * Keeps the point-of-sale cart state for the platform UIs and routes every user action through
 * handleIntent. Each intent either edits the single SalesState flow directly (dialogs, dismissals)
 * or launches a coroutine on the given scope. That coroutine calls CartService, writes the
 * returned cart into state and patches that sale's totals in openSales through applyCartTotals;
 * failures leave as SaleEffect.ShowError or, for loading and saving, as the state's error. Start
 * is expected first: it stores the identity that refreshLines passes to ensureCarts, and until a
 * cart is loaded the line edits return without doing anything. Checkout runs through a below-cost
 * check over PriceTierRepository that can stop on a PriceFixRequest, which SavePriceFix resolves
 * one product at a time before checkout opens.
 */
package com.brarolia.pos.cart

import com.brarolia.pos.core.format.MoneyFormatter as CurrencyFormatter
import com.brarolia.pos.category.BelowCostValidator
import com.brarolia.pos.category.PriceFixRequest
import com.brarolia.pos.category.PriceTierRepository
import com.brarolia.pos.sync.CartService
import com.brarolia.pos.sync.CartSummary
import com.brarolia.pos.sync.UnitOption
import com.brarolia.pos.core.logging.DelegatingLogger
import com.brarolia.pos.shared.api.dto.CartLineDto
import com.brarolia.pos.shared.api.dto.CartStateDto
import com.brarolia.pos.shared.api.pricing.PriceTierResolver
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Cart/sale state machine shared by the platform UIs: holds the open sales, the active cart and
 * the dialog state, and turns [SaleIntent]s into repository calls and [SaleEffect]s.
 */
class CartViewModel(
    private val repository: CartService,
    private val scope: CoroutineScope,
    /** Price tier source for the below-cost check at checkout. Null → checkout opens directly. */
    private val priceLookup: PriceTierRepository? = null,
    /** Whether parallel sales are enabled. */
    private val isEnabled: () -> Boolean = { true },
    /** Supplies the sale id; read lazily each time it is needed. */
    private val saleIdProvider: () -> String? = { null },
    /** Called with the cart id of the sale that becomes active. */
    private val onSelected: (String) -> Unit = {},
) {
    // All view state lives in this one flow; every update replaces the whole value with a modified
    // copy of the current one.
    private val mutableState = MutableStateFlow(SalesState())
    val state: StateFlow<SalesState> = mutableState.asStateFlow()

    // Effects are one-off signals for the UI; trySend does not suspend, so effects can be sent
    // from the non-suspending branches of handleIntent, and receiveAsFlow hands each effect to a
    // single collector.
    private val eventChannel = Channel<SaleEffect>(Channel.BUFFERED)
    val events: Flow<SaleEffect> = eventChannel.receiveAsFlow()

    /** Identity taken from [SaleIntent.Start], passed to the open-sales lookup. */
    private var saleId: String = ""
    // Set together with saleId by Start and passed with it to ensureCarts and
    // ensureCartInFreeSlot.
    private var customerId: String = ""
    private var priceListId: String = ""
    /**
     * Slot of the last active sale; when the requested sale is missing, the nearest lower slot
     * is selected instead.
     */
    private var lastLineNumber: Int? = null

    // Branches that only toggle dialogs update state at once; branches that call the repository
    // launch on scope, so their state changes land later, each when its call finishes.
    fun handleIntent(intent: SaleIntent) {
        when (intent) {
            is SaleIntent.Start -> {
                // The three identities are stored before launching so that refreshLines, running
                // inside the coroutine, reads them.
                saleId = intent.userId
                customerId = intent.branchId
                priceListId = intent.registerId
                scope.launch {
                    mutableState.value = mutableState.value.copy(isLoading = true)
                    try {
                        // On the first Start activeCartId is null, so no sale matches and
                        // refreshLines falls back to another sale; on a later Start the current
                        // sale stays active if it is still open.
                        refreshLines(mutableState.value.activeCartId.orEmpty())
                    } catch (e: Throwable) {
                        // Only this failure path clears isLoading here; on success refreshLines
                        // clears it in its final state write.
                        mutableState.value = mutableState.value.copy(isLoading = false, error = e.message)
                    }
                }
            }
            is SaleIntent.AddToCart -> if (!intent.sellsByWeight || intent.quantity > 0.0) {
                // Reached for products not sold by weight, or for weighed ones that already carry
                // a quantity above zero; a weighed product with quantity 0 goes to the weight
                // dialog instead.
                scope.launch {
                    // With no loaded cart the add is dropped without any effect.
                    val cartId = mutableState.value.cart?.cartId ?: return@launch
                    runCatching {
                        // An empty selectedUnit falls back to the base unit.
                        repository.addLineToCart(cartId, intent.productId, intent.productName, intent.sku, intent.baseUnit, intent.selectedUnit.ifEmpty { intent.baseUnit }, intent.quantity)
                    }.onSuccess { cart ->
                        // The added product's units are loaded too, so its line can change unit at once.
                        val options = runCatching { repository.unitOptions(intent.productId, intent.baseUnit) }.getOrNull()
                        // A failed unit lookup keeps the old map rather than failing the add; a
                        // successful one adds or replaces this product's entry.
                        val units = if (options == null) mutableState.value.availableUnits else mutableState.value.availableUnits + (intent.productId to options)
                        mutableState.value = mutableState.value.copy(cart = cart, openSales = applyCartTotals(cart), availableUnits = units)
                        eventChannel.trySend(SaleEffect.FocusSearchBar)
                    }.onFailure { e ->
                        eventChannel.trySend(SaleEffect.ShowError(e.message.orEmpty()))
                    }
                }
            } else {
                // Base-unit price for the dialog's live total; null if it can't be loaded,
                // the dialog opens anyway.
                val basePrice = runCatching {
                    repository.basePrice(intent.productId)
                }.getOrNull()
                // The dialog stays open until ConfirmWeight or DismissWeightDialog clears both
                // fields.
                mutableState.value = mutableState.value.copy(
                    showWeightDialog = true,
                    weightDialogProduct = PendingWeightProduct(
                        productId = intent.productId,
                        productName = intent.productName,
                        sku = intent.sku,
                        baseUnit = intent.baseUnit,
                        basePrice = basePrice,
                    ),
                )
            }
            is SaleIntent.UpdateLineQuantity -> scope.launch {
                val cartId = mutableState.value.cart?.cartId ?: return@launch
                runCatching {
                    // The repository returns the whole updated cart, which replaces the local one;
                    // applyCartTotals then copies its count and subtotal onto the matching
                    // open-sale entry.
                    repository.updateQuantity(cartId, intent.lineId, intent.productId, intent.factor, intent.newQuantity)
                }.onSuccess { cart ->
                    mutableState.value = mutableState.value.copy(cart = cart, openSales = applyCartTotals(cart))
                }.onFailure { e ->
                    eventChannel.trySend(SaleEffect.ShowError(e.message.orEmpty()))
                }
            }
            is SaleIntent.UpdateLineUnit -> scope.launch {
                val cartId = mutableState.value.cart?.cartId ?: return@launch
                runCatching {
                    // Sends the line's quantity in base units with the new unit and factor; the
                    // returned cart replaces the local one as in the other line edits.
                    repository.updateUnit(cartId, intent.lineId, intent.productId, intent.newUnit, intent.newFactor, intent.currentQuantityInBase)
                }.onSuccess { cart ->
                    mutableState.value = mutableState.value.copy(cart = cart, openSales = applyCartTotals(cart))
                }.onFailure { e ->
                    eventChannel.trySend(SaleEffect.ShowError(e.message.orEmpty()))
                }
            }
            is SaleIntent.RemoveLine -> scope.launch {
                val cartId = mutableState.value.cart?.cartId ?: return@launch
                runCatching {
                    repository.removeLine(cartId, intent.lineId)
                }.onSuccess { cart ->
                    mutableState.value = mutableState.value.copy(cart = cart, openSales = applyCartTotals(cart))
                }.onFailure { e ->
                    eventChannel.trySend(SaleEffect.ShowError(e.message.orEmpty()))
                }
            }
            is SaleIntent.SelectSale -> switchSale(intent.cartId)
            is SaleIntent.SelectSaleSlot -> {
                val current = mutableState.value
                if (current.parallelSalesEnabled) {
                    // A slot with no open sale is ignored; a matching one goes through switchSale,
                    // which also skips the sale that is already active.
                    current.openSales.firstOrNull { it.slot == intent.slot }?.let { switchSale(it.cartId) }
                }
            }
            is SaleIntent.NewSale -> {
                // Ignored while parallel sales are disabled, a flag that refreshLines records from
                // isEnabled.
                if (mutableState.value.parallelSalesEnabled) scope.launch {
                    try {
                        // All four slots taken: no sale is opened.
                        val cartId = repository.ensureCartInFreeSlot(customerId, priceListId, saleId)?.cartId
                            ?: run { eventChannel.trySend(SaleEffect.SaleLimitReached); return@launch }
                        // Cleared so that, if the new cart is not in the reloaded list,
                        // refreshLines falls back to the first sale rather than to a slot below
                        // the previous one.
                        lastLineNumber = null
                        refreshLines(cartId)
                    } catch (e: Throwable) {
                        eventChannel.trySend(SaleEffect.ShowError(e.message.orEmpty()))
                    }
                }
            }
            is SaleIntent.RequestCloseSale ->
                mutableState.value = mutableState.value.copy(
                    closeTarget = mutableState.value.openSales.firstOrNull { it.cartId == intent.cartId },
                )
            is SaleIntent.ConfirmCloseSale -> mutableState.value.closeTarget?.let {
                scope.launch {
                    try {
                        // Only the confirmed target is deleted; closeTarget is cleared after the
                        // delete succeeds, so a failed delete leaves the confirmation open.
                        repository.deleteCart(it.cartId)
                        mutableState.value = mutableState.value.copy(closeTarget = null)
                        // If the deleted sale was active, its id is gone from the reloaded list
                        // and the nearest lower slot is chosen: closing active slot 3 with slots
                        // 1, 2 and 4 left activates slot 2.
                        refreshLines(mutableState.value.activeCartId.orEmpty())
                    } catch (e: Throwable) {
                        eventChannel.trySend(SaleEffect.ShowError(e.message.orEmpty()))
                    }
                }
            }
            is SaleIntent.DismissCloseSale ->
                mutableState.value = mutableState.value.copy(closeTarget = null)
            is SaleIntent.SetSaleCustomer -> mutableState.value.activeCartId?.let { active ->
                scope.launch {
                    try {
                        // Applies to the active sale only; the sale is reloaded afterwards so the
                        // cart in state reflects the customer change.
                        repository.setCustomer(active, intent.customerId)
                        refreshLines(active)
                    } catch (e: Throwable) {
                        eventChannel.trySend(SaleEffect.ShowError(e.message.orEmpty()))
                    }
                }
            }

            is SaleIntent.RequestClearCart ->
                mutableState.value.cart?.takeIf { it.lines.isNotEmpty() }?.let {
                    // A missing cart or one without lines never shows the confirmation.
                    mutableState.value = mutableState.value.copy(showClearConfirmation = true)
                }
            is SaleIntent.ConfirmClearCart -> scope.launch {
                val cartId = mutableState.value.cart?.cartId ?: return@launch
                runCatching {
                    repository.clearCart(cartId)
                }.onSuccess { cart ->
                    mutableState.value = mutableState.value.copy(
                        cart = cart,
                        openSales = applyCartTotals(cart),
                        showClearConfirmation = false,
                    )
                    // Sent after the cleared cart and the closed confirmation are in state; on
                    // failure the confirmation stays open and only an error is sent.
                    eventChannel.trySend(SaleEffect.CartCleared)
                }.onFailure { e ->
                    eventChannel.trySend(SaleEffect.ShowError(e.message.orEmpty()))
                }
            }
            is SaleIntent.DismissClearConfirmation ->
                mutableState.value = mutableState.value.copy(showClearConfirmation = false)
            is SaleIntent.ConfirmWeight -> mutableState.value.weightDialogProduct?.let { product ->
                // Close the dialog, then re-dispatch as a regular add with the entered weight.
                mutableState.value = mutableState.value.copy(
                    showWeightDialog = false,
                    weightDialogProduct = null,
                )
                // sellsByWeight is set, so a weight above zero adds the line, while a weight of 0
                // or less lands in the dialog branch again and reopens it.
                handleIntent(
                    SaleIntent.AddToCart(
                        productId = product.productId,
                        productName = product.productName,
                        sku = product.sku,
                        baseUnit = product.baseUnit,
                        sellsByWeight = true,
                        selectedUnit = product.baseUnit,
                        quantity = intent.weight,
                    ),
                )
            }
            is SaleIntent.DismissWeightDialog ->
                mutableState.value = mutableState.value.copy(
                    showWeightDialog = false,
                    weightDialogProduct = null,
                )
            is SaleIntent.DismissError ->
                mutableState.value = mutableState.value.copy(error = null)

            // Checkout is intercepted to check the lines against their base cost; without a price
            // lookup it opens directly.
            is SaleIntent.RequestCheckout -> mutableState.value.cart?.takeIf { it.lines.isNotEmpty() }
                ?.let { cart ->
                    val lookup = priceLookup ?: run {
                        // Without a price lookup the below-cost check is skipped entirely.
                        eventChannel.trySend(SaleEffect.OpenCheckout)
                        // This return leaves handleIntent itself, since let and run are inline.
                        return
                    }
                    scope.launch {
                        // A failed check shows an error and checkout does not open.
                        val fix = resolveTierLineOrNull(lookup, cart).getOrElse { return@launch showPriceCheckError(it) }
                        if (fix != null) {
                            // The first below-cost product is held in state for the fix dialog;
                            // checkout opens only once a later check finds none.
                            mutableState.value = mutableState.value.copy(priceFix = fix)
                        } else {
                            eventChannel.trySend(SaleEffect.OpenCheckout)
                        }
                    }
                }

            is SaleIntent.SavePriceFix -> {
                val priceFix = mutableState.value.priceFix
                val lookup = priceLookup
                // A save is ignored while another is running, when there is no pending fix or no
                // lookup, or when no tier prices were entered.
                if (priceFix != null && lookup != null && !mutableState.value.isSavingPriceFix && intent.pricesByTierId.isNotEmpty()) {
                    // Set before launching, so a second SavePriceFix arriving meanwhile is
                    // rejected by the check above.
                    mutableState.value = mutableState.value.copy(isSavingPriceFix = true)
                    scope.launch {
                        // On failure the fix stays in state along with the error, so the same fix
                        // can be saved again.
                        runCatching {
                            // applyPriceOverrides reports failure in its Result; getOrThrow turns
                            // it into an exception so the onFailure below handles it.
                            lookup.applyPriceOverrides(priceFix.productId, intent.pricesByTierId).getOrThrow()
                            // Every line of the fixed product is re-posted so the server re-prices
                            // it with the new tier prices; a re-post failure also ends in
                            // onFailure.
                            mutableState.value.cart?.lines
                                ?.filter { it.productId == priceFix.productId }
                                ?.forEach { updateLine(it) }
                        }.onSuccess {
                            // The fix is cleared before the cart is checked again, so each save
                            // handles one product.
                            mutableState.value = mutableState.value.copy(priceFix = null, isSavingPriceFix = false)
                            // The check runs again over the re-priced cart: another below-cost
                            // product opens a new fix, none opens checkout, and a failed check
                            // shows an error.
                            val next = mutableState.value.cart?.let { resolveTierLineOrNull(lookup, it).getOrElse { e -> return@launch showPriceCheckError(e) } }
                            if (next == null) eventChannel.trySend(SaleEffect.OpenCheckout)
                            else mutableState.value = mutableState.value.copy(priceFix = next)
                        }.onFailure { e ->
                            mutableState.value = mutableState.value.copy(isSavingPriceFix = false, error = e.message)
                        }
                    }
                }
            }
            is SaleIntent.DismissPriceFix ->
                mutableState.value = mutableState.value.copy(priceFix = null)
        }
    }

    /**
     * Switches the active sale to [cartId] when parallel sales are enabled and it is one of the
     * open sales; a failure is reported as an error effect.
     */
    private fun switchSale(cartId: String) {
        val current = mutableState.value
        // Selecting the already active sale does nothing, as does any switch while parallel sales
        // are disabled.
        if (!current.parallelSalesEnabled || cartId == current.activeCartId) return
        if (current.openSales.none { it.cartId == cartId }) return // not an open sale
        scope.launch {
            try {
                refreshLines(cartId)
            } catch (e: Throwable) {
                eventChannel.trySend(SaleEffect.ShowError("No se pudo cambiar de venta: ${e.message}"))
            }
        }
    }

    /**
     * Reloads the open sales and activates [cartId]; when it is missing, the nearest sale below the
     * last active slot, else the first sale. Then loads that cart and the units of its products.
     */
    private suspend fun refreshLines(cartId: String) {
        // The open sales are reloaded on every refresh, so openSales follows the repository after
        // any switch, close or new sale.
        val sales = repository.ensureCarts(customerId, priceListId, saleId)
        val enabled = isEnabled()
        // Selection order: the requested cart, then the highest slot below the last active one,
        // then the first sale in the list. E.g. slots 1, 2 and 4 with last slot 4 and an unknown
        // id give slot 2; with last slot 1 nothing is lower and the first entry wins.
        val selected = if (enabled) {
            sales.firstOrNull { it.cartId == cartId }
                ?: lastLineNumber?.let { last -> sales.filter { it.slot < last }.maxByOrNull { it.slot } }
                ?: sales.first()
        } else {
            // With parallel sales disabled the requested id is ignored and the first sale is used.
            // An empty list makes first() throw NoSuchElementException, which reaches the caller's
            // catch.
            sales.first()
        }

        // lastLineNumber and onSelected are updated only after the cart state loads, so a failed
        // load keeps the previous slot as the fallback reference.
        val reloaded = repository.getCartState(selected.cartId)
        lastLineNumber = selected.slot
        onSelected(selected.cartId)

        // Built fresh, so units of products no longer in the cart are dropped; each distinct
        // product is queried once even if it appears on several lines.
        val units = mutableMapOf<String, List<UnitOption>>()
        reloaded?.lines?.forEach { line ->
            if (line.productId !in units) {
                units[line.productId] = repository.unitOptions(line.productId, line.baseUnit)
            }
        }
        val current = mutableState.value
        // The visible sale is replaced in a single copy, which also ends any loading started by
        // Start.
        mutableState.value = current.copy(
            cart = reloaded,
            openSales = sales,
            activeCartId = selected.cartId,
            parallelSalesEnabled = enabled,
            isLoading = false,
            availableUnits = units,
        )
    }

    /**
     * Re-posts [line] with its current quantity and unit factor so the server re-prices it; the
     * returned cart replaces the current one, failures are rethrown.
     */
    private suspend fun updateLine(line: CartLineDto) {
        // Without a cart nothing is posted and no error is raised.
        val cart = mutableState.value.cart ?: return
        val cartId = cart.cartId
        // The factor is base units per line unit: 24 base units over a quantity of 2 gives 12. A
        // quantity of 0 would divide by zero, so the factor 1.0 is used then.
        val pricePerUnit = if (line.quantity == 0.0) 1.0 else line.quantityInBaseUnit / line.quantity
        runCatching {
            // The quantity is sent unchanged alongside the derived factor, so the line keeps its
            // amount and unit.
            repository.updateQuantity(cartId, line.lineId, line.productId, pricePerUnit, line.quantity)
        }.onSuccess { updated ->
            mutableState.value = mutableState.value.copy(cart = updated, openSales = applyCartTotals(updated))
        }.getOrThrow()
    }

    // A failure while looking for a pending tier price is logged and handed to the caller, which
    // shows it instead of opening checkout; a cancellation is rethrown.
    private suspend fun resolveTierLineOrNull(repository: PriceTierRepository, cartState: CartStateDto): Result<PriceFixRequest?> = runCatching { resolveTierLine(repository, cartState) }
        .onFailure { if (it is CancellationException) throw it else DelegatingLogger.logException(it) }

    private fun showPriceCheckError(e: Throwable) {
        // Only an error effect is sent; the cart and any pending fix stay as they are.
        eventChannel.trySend(SaleEffect.ShowError("No se pudo revisar los precios: ${e.message}"))
    }

    /**
     * Checks each line against its product's base cost. Returns a [PriceFixRequest] for the first
     * line priced below cost that has below-cost tiers; a below-cost line without such tiers is
     * re-posted via [updateLine]. Products without a known cost or without tiers are skipped.
     */
    private suspend fun resolveTierLine(
        lookup: PriceTierRepository,
        dto: CartStateDto,
    ): PriceFixRequest? {
        // Lines are checked in cart order and the first offending product ends the scan, so a cart
        // with two such products needs two fixes.
        for (line in dto.lines) {
            // The value loaded here serves as the base cost in cents; a product without it is not
            // checked.
            val baseCost = lookup.loadLocalPriceTiers(line.productId) ?: continue
            val tiers = lookup.fetchPriceTiers(line.productId)
            if (tiers.isEmpty()) continue
            // The tier price for the line's base quantity, converted to cents; if no tier applies,
            // the line's own unit price is used instead.
            val resolved = PriceTierResolver.resolvePrice(line.quantityInBaseUnit, tiers)
                ?.let(CurrencyFormatter::toCents)
                ?: line.unitPriceCents
            // Either the tier price or the line's current price being below cost flags the line.
            if (BelowCostValidator.isBelowCost(resolved, baseCost) ||
                BelowCostValidator.isBelowCost(line.unitPriceCents, baseCost)
            ) {
                val offending = BelowCostValidator.belowCostTiers(tiers, baseCost)
                // With no tier itself below cost there is nothing to fix in the tiers, so the line
                // is re-posted to pick up tier pricing and the scan goes on; a failure of that
                // re-post is ignored.
                if (offending.isEmpty()) {
                    runCatching { updateLine(line) }
                    continue
                }
                // Carries the cost and only the tiers priced below it; multiTier is true once the
                // product has two or more tiers.
                return PriceFixRequest(
                    productId = line.productId,
                    productName = line.productName,
                    baseUnit = line.baseUnit,
                    costCents = baseCost,
                    offenders = offending,
                    multiTier = tiers.size > 1,
                )
            }
        }
        // Null means no checked line was flagged, which both callers take as leave to open
        // checkout.
        return null
    }

    // Copies the cart's line count and subtotal onto its entry in the open sales; other entries
    // are left untouched.
    private fun applyCartTotals(dto: CartStateDto): List<CartSummary> = mutableState.value.openSales.map { sale ->
        if (sale.cartId == dto.cartId) {
            // E.g. a cart with 3 lines and a subtotal of 4500 cents sets that entry's lineCount to
            // 3 and totalCents to 4500; if openSales has no entry for the cart, the list comes
            // back unchanged.
            sale.copy(lineCount = dto.lineCount, totalCents = dto.subtotalCents)
        } else {
            sale
        }
    }

    companion object
}
