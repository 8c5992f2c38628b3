package com.brarolia.pos.sync

import com.brarolia.pos.shared.api.dto.CartLineDto
import com.brarolia.pos.shared.api.dto.CartStateDto

/**
 * Persistence contract for the POS shopping-cart state.
 *
 * The [SqlCartRepository] (backed by the local SQLite database) is the implementation.
 */
interface CartRepository {
    suspend fun listCarts(branchId: String, registerId: String): List<CartSummary>
    /**
     * Null when no cart with this id exists.
     */
    fun getCartState(cartId: String): CartStateDto?
    fun openCart(cartId: String, branchId: String, registerId: String, userId: String, slot: Int): CartStateDto
    suspend fun countUnpaidCarts(branchId: String, registerId: String): Int
    /**
     * The unit is part of the match, so the same product in another unit is found as a separate
     * line.
     */
    fun findLine(cartId: String, productId: String, unit: String): CartLineDto?
    fun addLine(cartId: String, line: CartLineDto): CartStateDto
    /**
     * The caller supplies recomputed prices and totals, which are stored as given before the cart
     * state is rebuilt.
     */
    fun updateQuantity(cartId: String, lineId: String, quantity: Double, quantityInBase: Double, unitPriceCents: Long, lineTotalCents: Long, tierApplied: String?): CartStateDto
    fun updateUnit(cartId: String, lineId: String, selectedUnit: String, quantity: Double, quantityInBase: Double, unitPriceCents: Long, lineTotalCents: Long, tierApplied: String?): CartStateDto
    fun removeLine(cartId: String, lineId: String): CartStateDto
    suspend fun deleteCart(cartId: String)
    fun clearCart(cartId: String): CartStateDto
    suspend fun setCustomer(cartId: String, customerId: String?)
    /** Stores the given state's lines as the cart's lines. */
    fun save(cart: CartStateDto)
}
