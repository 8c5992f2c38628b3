/*
 * Holds one product's stock, computed daily demand, reorder point, suggested quantity and
 * estimated cost in cents.
 */
package com.brarolia.pos.reports

data class ReorderRow(
    val productId: String,
    val productName: String,
    val sku: String?,
    val baseUnit: String,
    val supplierName: String?,
    val currentStock: Double,
    val minimumStock: Double,
    val dailyDemand: Double,
    val reorderPoint: Double,
    val suggestedQty: Double,
    val estimatedCostCents: Long,
    val belowMinimum: Boolean,
)
