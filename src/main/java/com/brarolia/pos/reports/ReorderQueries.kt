package com.brarolia.pos.reports

/**
 * reorderQuery ranks what to buy from sales since [sinceDateIso]; listReorderProducts gives the category filter.
 */
interface ReorderQueries {
    fun reorderQuery(sinceDateIso: String, params: ReorderParams, categoryId: String?): ReorderResult
    fun listReorderProducts(): List<FilterOption>
}
