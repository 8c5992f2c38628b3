package com.brarolia.pos.reports

import com.brarolia.pos.shared.api.dto.InventoryMovementSummaryRowDto
import com.brarolia.pos.shared.api.dto.InventoryValuationRowDto
import com.brarolia.pos.shared.api.dto.StockStatusRowDto

/**
 * The three inventory reports: current stock, movements, and valuation.
 */
interface InventoryReportSource {
    /** The products of the category matching the search, with their balance and their stock state. */
    suspend fun stockStatusRows(categoryId: String?, search: String?): List<StockStatusRowDto>

    /** The totals by movement type in a date range. */
    suspend fun movementSummaries(dateFrom: String, dateTo: String): List<InventoryMovementSummaryRowDto>

    /** Valuation by lot, or by last cost where there are no lots. */
    suspend fun lotValuations(categoryId: String?): List<InventoryValuationRowDto>

    /** Active categories for the filter. */
    suspend fun activeCategories(): List<FilterOption>
}
