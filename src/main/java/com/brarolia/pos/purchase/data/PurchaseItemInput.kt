/*
 * Holds one purchase line: product, quantities in purchase and base units, and unit cost.
 */
package com.brarolia.pos.purchase.data

data class PurchaseItemInput(
    val productId: String,
    val productName: String,
    val sku: String?,
    val expectedQuantity: Double,
    val unit: String,
    val baseUnit: String,
    val quantityExpectedBase: Double,
    val unitCostCents: Long,
) {
    /**
     * Truncates toward zero: 2.5 × 199 = 497.5 gives 497.
     */
    fun computeTotalCostCents(): Long = (expectedQuantity * unitCostCents).toLong()
}
