package com.brarolia.pos.sync

/** A lightweight summary of a cart. */
data class CartSummary(
    val cartId: String,
    val slot: Int,
    val customerId: String?,
    val openedByUserId: String,
    val lineCount: Int,
    val totalCents: Long,
) {
    /**
     * Carts are labelled by slot, e.g. slot 2 gives "Venta 2".
     */
    val label: String get() = "Venta $slot"
}
