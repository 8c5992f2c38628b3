package com.brarolia.pos.cart

import com.brarolia.pos.feature.sales.sync.CartRepository
import com.brarolia.pos.sync.CartSummary
import com.brarolia.pos.shared.api.dto.CartStateDto
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

class CartViewModel(
    private val repository: CartRepository,
    private val customerId: String,
    private val priceListId: String,
    private val vatRate: Double,
    private val saleId: String = ""
) {
    private val mutableState = MutableStateFlow(SalesState(cartIsLoading = true))
    val state: StateFlow<SalesState> = mutableState.asStateFlow()

    /**
     * trySend never suspends; once the buffer is full, further effects are dropped.
     */
    private val events = Channel<SaleEffect>(Channel.BUFFERED)
    val effects: Flow<SaleEffect> = events.receiveAsFlow()

    private var lastLineNumber: Int? = null

    fun refreshSessionHeader() {
        val header = repository.readSessionHeader()
        mutableState.update { it.copy(sessionHeader = header) }
    }

    fun selectSale(cartId: String?) {
        val s = mutableState.value
        if (cartId != null && cartId == s.activeCartId) return
        // Selection is refused for a sale whose status is anything other than "Abierta". A null
        // id, which deselects, always passes.
        if (cartId != null && s.openSales.any { it.cartId == cartId && it.status != "Abierta" }) {
            events.trySend(SaleEffect.ShowError("Esta venta ya está cerrada"))
            return
        }
        // The slot is unknown here and is set again on the next refresh.
        mutableState.update { it.copy(activeCartId = cartId, activeCartSlot = null) }
        repository.setActiveCartId(cartId)
    }

    suspend fun closeSale(line: CartSummary) {
        try {
            val current = mutableState.value
            // Closing a non-active sale keeps the active one. Closing the active sale passes null,
            // so the refresh picks a replacement.
            val switchTo = if (current.activeCartId != line.cartId) current.activeCartId else null
            if (current.activeCartId == line.cartId) {
                lastLineNumber = line.slot
            }
            repository.closeCart(line.cartId)
            // saleToClose is cleared on both success and failure.
            mutableState.value = mutableState.value.copy(saleToClose = null)
            refreshLinesOf(switchTo)
        } catch (e: Exception) {
            mutableState.value = mutableState.value.copy(saleToClose = null)
            events.trySend(SaleEffect.ShowError("No se pudo cerrar la venta: ${e.message}"))
        }
    }

    suspend fun openSale() {
        try {
            val newLine = repository.openCart(customerId, priceListId, saleId)
            if (newLine == null) {
                events.trySend(SaleEffect.SaleLimitReached)
                return
            }
            refreshLinesOf(newLine.cartId)
        } catch (e: Exception) {
            events.trySend(SaleEffect.ShowError("No se pudo abrir la venta: ${e.message}"))
        }
    }

    suspend fun addProduct(
        productId: String,
        productName: String,
        sku: String,
        baseUnit: String,
        selectedUnit: String,
        quantity: Double
    ) {
        try {
            val current = mutableState.value
            val dto = current.cart ?: return
            // An empty selected unit falls back to the product's base unit.
            val effectiveUnit = selectedUnit.ifEmpty { baseUnit }
            // Zero or negative quantities are coerced to 1, e.g. 0.0 or -2.0 adds 1.0.
            val effectiveQty = if (quantity <= 0.0) 1.0 else quantity
            val updated = repository.addLine(dto.cartId, productId, productName, sku, baseUnit, effectiveUnit, effectiveQty)
            val unitsMap = mutableState.value.availableUnits.toMutableMap()
            // Units are fetched only once per product and cached in availableUnits.
            if (!unitsMap.containsKey(productId)) {
                unitsMap[productId] = repository.unitsFor(productId, baseUnit)
            }
            mutableState.value = mutableState.value.copy(
                cart = updated, openSales = applyCartTotals(updated), availableUnits = unitsMap
            )
            events.trySend(SaleEffect.FocusSearchBar)
        } catch (e: Exception) {
            events.trySend(SaleEffect.ShowError("Error al agregar producto: ${e.message}"))
        }
    }

    suspend fun changeQuantity(lineId: String, quantity: Double) {
        try {
            val dto = mutableState.value.cart ?: return
            val updated = repository.updateLineQuantity(dto.cartId, lineId, quantity)
            mutableState.update { it.copy(cart = updated, openSales = applyCartTotals(updated)) }
        } catch (e: Exception) {
            events.trySend(SaleEffect.ShowError("Error al actualizar cantidad: ${e.message}"))
        }
    }

    suspend fun changeUnit(lineId: String, unitCode: String) {
        try {
            val dto = mutableState.value.cart ?: return
            val updated = repository.updateLineUnit(dto.cartId, lineId, unitCode)
            mutableState.update { it.copy(cart = updated, openSales = applyCartTotals(updated)) }
        } catch (e: Exception) {
            events.trySend(SaleEffect.ShowError("Error al actualizar unidad: ${e.message}"))
        }
    }

    suspend fun removeLine(lineId: String) {
        try {
            val dto = mutableState.value.cart ?: return
            val updated = repository.removeLine(dto.cartId, lineId)
            mutableState.value = mutableState.value.copy(cart = updated, openSales = applyCartTotals(updated))
        } catch (e: Exception) {
            events.trySend(SaleEffect.ShowError("Error al eliminar renglon: ${e.message}"))
        }
    }

    suspend fun clearCart() {
        try {
            val current = mutableState.value
            val dto = current.cart ?: return
            // The confirm flag is reset before the repository call, and the catch resets it again,
            // so the dialog closes on either outcome.
            mutableState.value = current.copy(showClearCartConfirm = false, availableUnits = emptyMap())
            // With other sales open, this cart is removed. When it is the only one, it is closed,
            // leaving no active cart.
            if (current.openSales.size > 1) {
                repository.removeCart(dto.cartId)
                refreshLinesOf(dto.cartId)
            } else {
                repository.closeCart(dto.cartId)
                refreshLinesOf(null)
            }
            events.trySend(SaleEffect.CartCleared)
        } catch (e: Exception) {
            mutableState.value = mutableState.value.copy(showClearCartConfirm = false)
            events.trySend(SaleEffect.ShowError("Error al limpiar carrito: ${e.message}"))
        }
    }

    private suspend fun refreshLinesOf(targetCartId: String?) {
        // Every normal return below sets cartIsLoading back to false.
        mutableState.update { it.copy(cartIsLoading = true) }
        val openSales = repository.allOpenSales()
        // Target resolution order: an explicit id wins, then the current active id if it is still
        // among the open sales, then the first open sale, and null only when none are open.
        val resolved = targetCartId ?: when {
            openSales.isEmpty() -> null
            else -> {
                val activeFromState = mutableState.value.activeCartId
                if (activeFromState != null && openSales.any { it.cartId == activeFromState }) activeFromState
                else openSales.first().cartId
            }
        }
        repository.setActiveCartId(resolved)
        val targetSlot = resolved?.let { cid -> openSales.find { it.cartId == cid }?.slot }
        mutableState.update { it.copy(activeCartId = resolved, activeCartSlot = targetSlot) }
        if (resolved == null) {
            mutableState.update { it.copy(openSales = emptyList(), cart = null, cartIsLoading = false, availableUnits = emptyMap()) }
            return
        }
        val summaries = repository.cartsForActiveOrder().toList()
        // A cart missing from the summaries falls back to activeCart; if that also yields nothing,
        // the summary list is kept but the cart is cleared.
        val activeSummary = summaries.firstOrNull { it.cartId == resolved }
            ?: repository.activeCart(resolved)
            ?: run {
                mutableState.update { it.copy(openSales = summaries, cart = null, cartIsLoading = false, availableUnits = emptyMap()) }
                return
            }
        // The map is rebuilt only from the active cart's lines, dropping cached units of other
        // carts.
        val unitsMap = mutableMapOf<String, List<ProductUnit>>()
        activeSummary.lines.forEach { line ->
            unitsMap[line.productId] = repository.unitsFor(line.productId, line.baseUnit)
        }
        mutableState.update {
            it.copy(openSales = summaries, cart = activeSummary, cartIsLoading = false, availableUnits = unitsMap)
        }
    }

    /**
     * Replaces only the entry with the matching cartId, so a cart not already listed is never
     * added. A null update leaves the list unchanged.
     */
    private fun applyCartTotals(updatedCart: CartStateDto?): List<CartStateDto> {
        val current = mutableState.value.openSales
        return if (updatedCart == null) current else current.map { s ->
            if (s.cartId == updatedCart.cartId) updatedCart else s
        }
    }
}
