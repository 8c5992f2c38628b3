/*
 * Holds in one immutable value the current cart, the open sales and the active cart id, together
 * with the loading, error and dialog data for weight entry, clearing and price fixes.
 */
package com.brarolia.pos.cart

import com.brarolia.pos.category.PriceFixRequest
import com.brarolia.pos.shared.api.dto.CartStateDto
import com.brarolia.pos.sync.CartSummary
import com.brarolia.pos.sync.UnitOption

/**
 * Every field has a default, so SalesState() means no cart, no open sales, nothing loading and no
 * dialog, with parallel sales on; copy can change single fields.
 */
data class SalesState(
    val cart: CartStateDto? = null,
    val openSales: List<CartSummary> = emptyList(),
    val activeCartId: String? = null,
    val parallelSalesEnabled: Boolean = true,
    val closeTarget: CartSummary? = null,
    val isLoading: Boolean = false,
    val showWeightDialog: Boolean = false,
    val weightDialogProduct: PendingWeightProduct? = null,
    val showClearConfirmation: Boolean = false,
    val availableUnits: Map<String, List<UnitOption>> = emptyMap(),
    val error: String? = null,
    val priceFix: PriceFixRequest? = null,
    val isSavingPriceFix: Boolean = false,
)
