/*
 * Holds the sales history search criteria and turns them into query arguments: a trimmed folio or
 * null, and date bounds built only from valid dates.
 */
package com.brarolia.pos.sync

import com.brarolia.pos.abc.DateRanges

data class SalesHistoryFilter(
    val folio: String = "",
    val dateFrom: String = "",
    val dateTo: String = "",
    val status: SaleStatusFilter = SaleStatusFilter.All,
) {
    /**
     * Blank text fields count as unset, so a filter with only spaces in the folio is inactive.
     */
    val isActive: Boolean
        get() = folio.isNotBlank() || dateFrom.isNotBlank() || dateTo.isNotBlank()
            || status != SaleStatusFilter.All

    /**
     * Convierte el rango de fechas del filtro a los límites que usa la query.
     * Una fecha inválida queda como null.
     */
    fun toDateRange(): Pair<String?, String?> {
        val from = dateFrom.takeIf { DateRanges.isValidDate(it) }
        val to = dateTo.takeIf { DateRanges.isValidDate(it) }
        // With one valid date, a single-day range is built and only its matching bound is kept: a
        // valid dateFrom alone yields a lower bound and a null upper bound.
        return when {
            from != null && to != null -> DateRanges.toIsoRange(from, to).let { it.first to it.second }
            from != null -> DateRanges.toIsoRange(from, from).let { it.first to null }
            to != null -> DateRanges.toIsoRange(to, to).let { null to it.second }
            else -> null to null
        }
    }

    fun normalizedFolio(): String? = folio.trim().takeIf { it.isNotBlank() }
}
