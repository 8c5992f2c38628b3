/*
 * Routes each emitted search effect to a UI callback: selected products go to onSelect, scanner
 * selections go to onDetail, a create-product navigation passes its barcode to onMessage, and a
 * focus request moves focus through focusRequester.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.ui.focus.FocusRequester
import com.brarolia.pos.cart.SearchEffect
import com.brarolia.pos.shared.api.dto.ProductSearchResultDto
import kotlinx.coroutines.flow.FlowCollector

internal class SearchStateCollector<T>(
    private val onSelect: (ProductSearchResultDto) -> Unit,
    private val onDetail: (ProductSearchResultDto) -> Unit,
    private val focusRequester: FocusRequester,
    private val onMessage: (String) -> Unit,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Each value is cast unchecked to SearchEffect, so any other type throws
        // ClassCastException; BarcodeNotFound leads to no action.
        when (val effect = value as SearchEffect) {
            is SearchEffect.ProductSelected -> onSelect(effect.product)
            is SearchEffect.ScannerProductSelected -> onDetail(effect.product)
            is SearchEffect.BarcodeNotFound -> Unit
            is SearchEffect.RequestFocus -> focusRequester.requestFocus()
            is SearchEffect.NavigateToCreateProduct -> onMessage(effect.barcode)
        }
    }
}
