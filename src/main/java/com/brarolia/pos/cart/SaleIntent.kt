/*
 * Declares the closed set of actions a sale screen can send, grouped into register lifecycle, cart
 * edits, the weight dialog and checkout. Because the class is sealed, a `when` over these intents
 * can be exhaustive without an else branch. Several actions come as request, confirm and dismiss
 * sets, where only the request carries data.
 */
package com.brarolia.pos.cart

sealed class SaleIntent {
    /* --- lifecycle / terminal switching ------------------------------- */
    data class Start(val userId: String, val branchId: String, val registerId: String) : SaleIntent()
    data class SelectSale(val cartId: String) : SaleIntent()
    /**
     * Picks a sale by its slot number, whereas SelectSale picks one by cart id.
     */
    data class SelectSaleSlot(val slot: Int) : SaleIntent()
    data object NewSale : SaleIntent()
    data class RequestCloseSale(val cartId: String) : SaleIntent()
    /**
     * Carries no cart id, so only the preceding RequestCloseSale names the sale to close.
     */
    data object ConfirmCloseSale : SaleIntent()
    data object DismissCloseSale : SaleIntent()

    /* --- cart mutations ------------------------------------------------ */
    data class AddToCart(
        val productId: String,
        val productName: String,
        val sku: String,
        val baseUnit: String,
        val sellsByWeight: Boolean,
        val selectedUnit: String = "",
        val quantity: Double = 1.0,
    ) : SaleIntent()
    data class RemoveLine(val lineId: String) : SaleIntent()
    data class UpdateLineQuantity(val lineId: String, val productId: String, val factor: Double, val newQuantity: Double) : SaleIntent()
    /**
     * Carries the current quantity in the base unit alongside the new unit and factor.
     */
    data class UpdateLineUnit(val lineId: String, val productId: String, val newUnit: String, val newFactor: Double, val currentQuantityInBase: Double) : SaleIntent()
    data object RequestClearCart : SaleIntent()
    data object ConfirmClearCart : SaleIntent()
    data object DismissClearConfirmation : SaleIntent()

    /* --- weight dialog --------------------------------------------------- */
    data class ConfirmWeight(val weight: Double) : SaleIntent()
    data object DismissWeightDialog : SaleIntent()

    /* --- checkout / price fix / errors ------------------------------------ */
    data class SetSaleCustomer(val customerId: String?) : SaleIntent()
    data object RequestCheckout : SaleIntent()
    /**
     * Prices are keyed by tier id, one entry per tier being fixed.
     */
    data class SavePriceFix(val pricesByTierId: Map<String, Double>) : SaleIntent()
    data object DismissPriceFix : SaleIntent()
    data object DismissError : SaleIntent()
}
