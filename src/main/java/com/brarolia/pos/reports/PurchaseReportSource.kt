package com.brarolia.pos.reports

import com.brarolia.pos.shared.api.dto.InventoryTurnoverRowDto
import com.brarolia.pos.shared.api.dto.PurchaseKpisDto
import com.brarolia.pos.shared.api.dto.PurchaseSummaryRowDto
import com.brarolia.pos.shared.api.dto.PurchaseVsSalesRowDto
import com.brarolia.pos.shared.api.dto.ShortageRowDto

/**
 * Purchase report queries; purchases page by limit and offset. countPurchases gives purchases vs
 * sales, sumCostCents the turnover and groupByCategory the shortages.
 */
interface PurchaseReportSource {
    suspend fun getKpis(filters: PurchaseReportFilters): PurchaseKpisDto
    suspend fun listPurchases(filters: PurchaseReportFilters, limit: Int, offset: Int): List<PurchaseSummaryRowDto>
    suspend fun countPurchases(filters: PurchaseReportFilters): List<PurchaseVsSalesRowDto>
    suspend fun sumCostCents(filters: PurchaseReportFilters): List<InventoryTurnoverRowDto>
    suspend fun groupByCategory(filters: PurchaseReportFilters): List<ShortageRowDto>
    suspend fun listSuppliers(): List<FilterOption>
    suspend fun listCategories(): List<FilterOption>
}
