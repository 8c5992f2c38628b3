package com.brarolia.pos.reports

/**
 * reorderQuery yields a single ReorderItem, while listReorderProducts is typed Any.
 */
interface ReorderQueries {
    fun reorderQuery(filter: String, params: ReorderParams, sort: String): ReorderItem
    fun listReorderProducts(): Any
}
