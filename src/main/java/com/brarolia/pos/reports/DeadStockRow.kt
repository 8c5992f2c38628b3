package com.brarolia.pos.reports

/**
 * Blank sku or category becomes null. Null daysSinceLastSale means no usable sale date.
 */
data class DeadStockRow(
    val productId: String,
    val productName: String,
    val sku: String?,
    val categoryName: String?,
    val currentStock: Double,
    val baseUnit: String,
    val lastCostCents: Long,
    /** Valor del lote; fallback stock × último costo si no es positivo. */
    val immobilizedValueCents: Long,
    val lastSaleAt: String?,
    val daysSinceLastSale: Int?,
    val lastMovementAt: String?,
)
