/*
 * Cart actions are inner classes that read and replace one shared MutableStateFlow of SalesState
 * and send one-off SaleEffects, such as errors or opening checkout, through a channel. Loading
 * picks a cart id, and binding a customer then refreshes the lines. Submitting and saving a price
 * fix both look for a pending tier price: if there is none, checkout opens; otherwise the request
 * is put into state as priceFix. After a save, the check runs again on the current cart, so
 * pending prices are handled one product at a time before checkout.
 */
package com.brarolia.pos.cart

import com.brarolia.pos.category.PriceFixRequest
import com.brarolia.pos.category.PriceTierRepository
import com.brarolia.pos.core.logging.DelegatingLogger
import com.brarolia.pos.shared.api.dto.CartStateDto
import com.brarolia.pos.sync.CartService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

class CartViewModel(
    private val cartService: CartService,
    private val eventChannel: Channel<SaleEffect>,
    private val mutableState: MutableStateFlow<SalesState>,
    private val saleIdProvider: () -> String,
) {
    // A failure while looking for a pending tier price is logged and handed to the caller, which
    // shows it instead of opening checkout; a cancellation is rethrown.
    private suspend fun resolveTierLineOrNull(repository: PriceTierRepository, cartState: CartStateDto): Result<PriceFixRequest?> = runCatching { resolveTierLine(repository, cartState) }
        .onFailure { if (it is CancellationException) throw it else DelegatingLogger.logException(it) }

    /**
     * trySend does not suspend, so both price-check paths can report the error and return straight
     * away.
     */
    private fun showPriceCheckError(e: Throwable) {
        eventChannel.trySend(SaleEffect.ShowError("No se pudo revisar los precios: ${e.message}"))
    }

    internal inner class CartLoadAction {
        suspend fun invoke() {
            // On failure, isLoading is cleared and the error is set in the same copy.
            mutableState.value = mutableState.value.copy(isLoading = true)
            try {
                // Uses the active cart if there is one; otherwise a fresh id comes from
                // saleIdProvider.
                val cartId = mutableState.value.activeCartId ?: saleIdProvider()
                refreshLines(cartId)
            } catch (e: Exception) {
                mutableState.value = mutableState.value.copy(
                    isLoading = false,
                    error = "Error al cargar el carrito: ${e.message}"
                )
            }
        }
    }

    internal inner class CartSubmitAction(
        private val repository: PriceTierRepository,
        private val cartState: CartStateDto,
    ) {
        suspend fun invoke() {
            // On failure, getOrElse returns from invoke after showing the error, so state is left
            // as it was and checkout does not open.
            val priceFix = resolveTierLineOrNull(repository, cartState).getOrElse { return showPriceCheckError(it) }
            // A null result means no line needs a tier price.
            if (priceFix == null) {
                eventChannel.trySend(SaleEffect.OpenCheckout)
            } else {
                mutableState.value = mutableState.value.copy(priceFix = priceFix)
            }
        }
    }

    internal inner class QuantityUpdateAction(private val intent: SaleIntent.UpdateQuantity) {
        suspend fun invoke() {
            try {
                // Without a loaded cart there is nothing to change, and the method returns without
                // showing an error.
                val cart = mutableState.value.cart ?: return
                val updatedCart = cartService.updateQuantity(
                    cartId = cart.cartId,
                    lineId = intent.lineId,
                    productId = intent.productId,
                    unitId = intent.unitId,
                    quantity = intent.quantity
                )
                // Cart and openSales are replaced in a single assignment, so collectors never see
                // one without the other.
                mutableState.value = mutableState.value.copy(
                    cart = updatedCart,
                    openSales = applyCartTotals(updatedCart)
                )
            } catch (e: Exception) {
                eventChannel.trySend(SaleEffect.ShowError(
                    "Error al actualizar cantidad: ${e.message}"
                ))
            }
        }
    }

    internal inner class CustomerBindAction(
        private val cartId: String,
        private val customerId: String,
    ) {
        suspend fun invoke() {
            try {
                // The customer is bound before the refresh so that the reload reflects it; if
                // binding throws, the refresh is skipped.
                cartService.bindCustomer(cartId, customerId)
                refreshLines(cartId)
            } catch (e: Exception) {
                eventChannel.trySend(
                    SaleEffect.ShowError("No se pudo ligar el cliente: ${e.message}")
                )
            }
        }
    }

    internal inner class PriceUpdateAction(
        private val repository: PriceTierRepository,
        private val priceFix: PriceFixRequest,
        private val prices: Map<String, Double>,
    ) {
        suspend fun invoke() {
            // Failure comes back as a Result rather than an exception; priceFix stays set so the
            // same request can be saved again.
            val saveResult = repository.applyPriceOverrides(priceFix.productId, prices)
            if (saveResult.isFailure) {
                mutableState.value = mutableState.value.copy(isSavingPriceFix = false)
                eventChannel.trySend(
                    SaleEffect.ShowError("No se pudo guardar el precio: ${saveResult.exceptionOrNull()?.message}")
                )
                return
            }

            // Only lines for the fixed product are passed to updateLine; a null cart skips this
            // step.
            mutableState.value.cart?.lines
                ?.filter { it.productId == priceFix.productId }
                ?.forEach { updateLine(it) }
            // The current value is read again after the updateLine calls, so any state they set is
            // kept.
            mutableState.value = mutableState.value.copy(
                priceFix = null,
                isSavingPriceFix = false
            )

            // With no cart left to check, checkout opens directly.
            val cart = mutableState.value.cart ?: run {
                eventChannel.trySend(SaleEffect.OpenCheckout)
                return
            }
            // For example, with two products pending, the first save sets priceFix to the second
            // product, and the second save finds none and opens checkout.
            val nextPriceFix = resolveTierLineOrNull(repository, cart).getOrElse { return showPriceCheckError(it) }
            if (nextPriceFix == null) {
                eventChannel.trySend(SaleEffect.OpenCheckout)
            } else {
                mutableState.value = mutableState.value.copy(
                    priceFix = nextPriceFix
                )
            }
        }
    }
}
