/*
 * Renders one cart row of a lazy list. The item index picks a CartLineDto from cartLines, its
 * productId selects that product's unit options, and three callbacks are built and handed to
 * CartLineItem. The callbacks capture the row's line and forward its ids and numbers to the
 * lineRenderer, rowContent and onRemove lambdas given to the constructor. Each callback is kept in
 * the composer's remembered slots and rebuilt only when one of its inputs changes, so the class
 * must be invoked during composition with the current Composer.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.runtime.Composer
import com.brarolia.pos.shared.api.dto.CartLineDto
import com.brarolia.pos.sync.UnitOption

class CartLinesComposable(
    private val cartLines: List<CartLineDto>,
    private val productLines: Map<String, List<UnitOption>>,
    private val lineRenderer: (String, String, Double, Double) -> Unit,
    private val rowContent: (String, String, String, Double, Double) -> Unit,
    private val onRemove: (String) -> Unit
) : (androidx.compose.foundation.lazy.LazyItemScope, Int, Composer, Int) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: androidx.compose.foundation.lazy.LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        var dirty = p4
        // When the caller supplied no change state for the item scope, the composer is asked and
        // the result is recorded as changed or unchanged; the next check does the same for the
        // index.
        if ((p4 and 6) == 0) {
            dirty = dirty or (if (p3.changed(p1)) 4 else 2)
        }
        if ((p4 and 0x30) == 0) {
            dirty = dirty or (if (p3.changed(p2)) 32 else 16)
        }
        // The body runs unless the recorded flags show nothing changed and the composer permits
        // skipping; in that case the group is skipped and the previous output stays.
        if (p3.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            val dto = cartLines[p2]
            val changedFlags = 0xe and dirty
            p3.startReplaceGroup(1416333429)
            // Ratio of base units to entered units: quantity 2 with 24 in base units gives 12. A
            // zero quantity falls back to 1.0 rather than producing an infinite or NaN ratio.
            val scaleFactor = if (dto.quantity == 0.0) 1.0 else dto.quantityInBaseUnit / dto.quantity
            // A product with no entry gets an empty option list rather than null.
            val units = productLines[dto.productId] ?: emptyList()

            // Each callback is reused from the slot table unless one of its inputs changed
            val updateChanged = p3.changed(lineRenderer) or p3.changedInstance(dto) or p3.changed(scaleFactor)
            // Each rememberedValue read moves on to the next slot, so the three blocks must keep
            // this order and all run on every pass, or a cached callback would be matched to the
            // wrong slot.
            val cachedUpdate = p3.rememberedValue()
            val onUpdate = if (!updateChanged && cachedUpdate !== Composer.Empty) {
                cachedUpdate
            } else {
                LineQuantityUpdater(lineRenderer, dto, scaleFactor).also { p3.updateRememberedValue(it) }
            } as (Double) -> Unit

            val switchChanged = p3.changed(rowContent) or p3.changedInstance(dto)
            val cachedSwitch = p3.rememberedValue()
            val onSwitchUnit = if (!switchChanged && cachedSwitch !== Composer.Empty) {
                cachedSwitch
            } else {
                LinePriceUpdater(rowContent, dto).also { p3.updateRememberedValue(it) }
            } as (UnitOption) -> Unit

            val removeChanged = p3.changed(onRemove) or p3.changedInstance(dto)
            val cachedRemove = p3.rememberedValue()
            val onDelete = if (!removeChanged && cachedRemove !== Composer.Empty) {
                cachedRemove
            } else {
                LineRemovalAction(onRemove, dto).also { p3.updateRememberedValue(it) }
            } as () -> Unit

            CartLineItem(
                line = dto,
                scaleFactor = scaleFactor,
                units = units,
                onUpdate = onUpdate,
                onSwitchUnit = onSwitchUnit,
                onDelete = onDelete,
                null,
                p3,
                0xe and (changedFlags shr 3),
                64
            )

            p3.endReplaceGroup()
        } else {
            p3.skipToGroupEnd()
        }
    }
}
