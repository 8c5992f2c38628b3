/*
 * Search actions: editing or clearing the query, moving and submitting the highlighted result,
 * picking a result by index, scanner barcodes, product creation and focus.
 */
package com.brarolia.pos.cart

sealed class SearchIntent {
    data class UpdateQuery(val query: String) : SearchIntent()
    data object ClearSearch : SearchIntent()
    data object NavigateUp : SearchIntent()
    data object NavigateDown : SearchIntent()
    data object SubmitResult : SearchIntent()
    data class SelectResultByIndex(val index: Int) : SearchIntent()
    data class ScannerSubmit(val barcode: String) : SearchIntent()
    data class CreateProduct(val barcode: String) : SearchIntent()
    data object RequestFocus : SearchIntent()
}
