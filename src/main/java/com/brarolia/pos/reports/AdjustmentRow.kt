/*
 * Holds one report line for a stock movement, with stock before and after and an optional cost in
 * cents.
 */
package com.brarolia.pos.reports

data class AdjustmentRow(val movementId: String, val productId: String, val dateTime: String, val folio: String,
    val kind: AdjustmentSource, val productName: String, val sku: String?, val direction: String, val quantity: Double,
    val quantityBase: Double, val unit: String, val stockBefore: Double, val stockAfter: Double,
    val userName: String?, val reason: String?, val reference: String?, val costCents: Long?)
