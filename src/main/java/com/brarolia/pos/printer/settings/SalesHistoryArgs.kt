/*
 * Bundles what the sales history view needs. It holds the sales, returned sale ids, void
 * permission, filter and its change callback, paging counts and totals, and callbacks for reprint,
 * void, navigation and printer configuration.
 */
package com.brarolia.pos.printer.settings

import com.brarolia.pos.shared.api.dto.SaleDto
import com.brarolia.pos.sync.SalesHistoryFilter

data class SalesHistoryArgs(
    val sales: List<SaleDto>,
    val returnedSaleIds: Set<String>,
    val canVoid: Boolean,
    val onReprint: (String) -> Unit,
    val onVoid: (String) -> Unit,
    val onNavigateBack: () -> Unit,
    val onPrinterConfig: () -> Unit,
    val filter: SalesHistoryFilter,
    val onFilterChange: (SalesHistoryFilter) -> Unit,
    val page: Int,
    val totalPages: Int,
    val totalCount: Long,
    val totalCents: Long,
    val onGoToPage: (Int) -> Unit,
)
