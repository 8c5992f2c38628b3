package com.brarolia.pos.reports

/**
 * Filtros compartidos por los reportes de ventas.
 * Solo el rango de fechas es obligatorio; categoría, registro y usuario son opcionales.
 */
data class SalesReportFilters(
    val dateFrom: String,
    val dateTo: String,
    val categoryId: String? = null,
    val registerId: String? = null,
    val userId: String? = null,
)
