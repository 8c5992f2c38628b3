/*
 * One-off search outcomes for the screen: a chosen product, an unmatched barcode, a focus request,
 * or a switch to creating a product for a barcode.
 */
package com.brarolia.pos.cart

import com.brarolia.pos.shared.api.dto.ProductSearchResultDto

sealed class SearchEffect {
    data class ScannerProductSelected(val product: ProductSearchResultDto) : SearchEffect()
    data class BarcodeNotFound(val barcode: String) : SearchEffect()
    data object RequestFocus : SearchEffect()
    data class ProductSelected(val product: ProductSearchResultDto) : SearchEffect()
    data class NavigateToCreateProduct(val barcode: String) : SearchEffect()
}
