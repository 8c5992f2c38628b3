/*
 * Turns each search, category and status triple into a product load action, waiting 300 ms first
 * only when the query text differs from the previous one, so category or status changes load at
 * once.
 */
package com.brarolia.pos.product.ui

import com.brarolia.pos.category.ProductAction
import com.brarolia.pos.category.ProductCatalogViewModel
import com.brarolia.pos.category.ProductStatus
import kotlinx.coroutines.delay

internal class SearchDebounceCollector(
    private val presenter: ProductCatalogViewModel,
) : suspend (Triple<String, String?, ProductStatus?>) -> Unit {
    private var lastQuery: String? = null

    override suspend fun invoke(value: Triple<String, String?, ProductStatus?>) {
        val (query, categoryId, status) = value
        // Solo se espera cuando cambia el texto de búsqueda.
        val shouldDebounce = query != lastQuery
        // Because lastQuery starts as null, the first value always waits.
        lastQuery = query
        if (shouldDebounce) delay(300)
        // A blank query is sent as a null search, and a null status as ALL.
        presenter.dispatch(
            ProductAction.LoadProducts(
                search = query.ifBlank { null },
                categoryId = categoryId,
                status = status ?: ProductStatus.ALL,
            ),
        )
    }
}
