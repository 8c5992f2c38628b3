/*
 * Dead-stock rows paired with the total inventory value in whole cents.
 */
package com.brarolia.pos.reports

data class DeadStockResult(
    val rows: List<DeadStockRow>,
    val totalInventoryValueCents: Long,
)
