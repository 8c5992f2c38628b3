/*
 * Click handler that first dispatches a PromotionSelectedEvent carrying its product to the store,
 * then calls onSelected, in that fixed order.
 */
package com.brarolia.pos.promotion.ui

import com.brarolia.pos.inventory.ProductLite
import com.brarolia.pos.promotion.editor.PromotionStore

internal class ItemClickAction(
    private val store: PromotionStore,
    private val promotion: ProductLite,
    private val onSelected: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        store.dispatch(PromotionStore.PromotionAction.PromotionSelectedEvent(promotion))
        onSelected()
    }
}
