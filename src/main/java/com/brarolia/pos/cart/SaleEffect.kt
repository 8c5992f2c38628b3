package com.brarolia.pos.cart

/** One-shot UI events. */
sealed class SaleEffect {
    /** Open the checkout. */
    data object OpenCheckout : SaleEffect()
    /** The sale has reached its limit. */
    data object SaleLimitReached : SaleEffect()
    /** Bring the search field back into focus. */
    data object FocusSearchBar : SaleEffect()
    /** The cart was cleared. */
    data object CartCleared : SaleEffect()
    /** A user-facing error message. */
    data class ShowError(val message: String) : SaleEffect()
}
