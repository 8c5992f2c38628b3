package com.brarolia.pos.reports

import com.brarolia.pos.shared.api.dto.PurchaseKpisDto

/**
 * Only getKpis suspends; purchases page by limit and offset; other results are typed Any.
 */
interface PurchaseReportQueries2 {
    suspend fun getKpis(filters: PurchaseReportFilters): PurchaseKpisDto
    fun listPurchases(filters: PurchaseReportFilters, limit: Int, offset: Int): Any
    fun countPurchases(filters: PurchaseReportFilters): Any
    fun sumCostCents(filters: PurchaseReportFilters): Any
    fun groupByCategory(filters: PurchaseReportFilters): Any
    fun listSuppliers(): Any
    fun listCategories(): Any
}
