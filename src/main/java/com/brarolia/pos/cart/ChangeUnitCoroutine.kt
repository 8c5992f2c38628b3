/*
 * Changes one cart line to another unit through the repository, then stores the returned cart and
 * its recomputed totals; an exception thrown in the block becomes an error effect and is not
 * rethrown.
 */
package com.brarolia.pos.cart

internal suspend fun CartViewModel.changeUnit(request: SaleIntent.UpdateLineUnit) {
    try {
        // Without a loaded cart, the function returns before any repository call.
        val currentCart = mutableState.value.cart ?: return
        val updatedCart = repository.changeLineUnit(
            cartId = currentCart.cartId,
            lineId = request.lineId,
            productId = request.productId,
            newUnit = request.newUnit,
            newFactor = request.newFactor,
            currentQuantityInBase = request.currentQuantityInBase,
        )
        mutableState.value = mutableState.value.copy(cart = updatedCart, openSales = applyCartTotals(updatedCart))
    } catch (e: Exception) {
        events.trySend(SaleEffect.ShowError("Error al cambiar unidad: ${e.message}"))
    }
}
