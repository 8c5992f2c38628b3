/*
 * Draws one numbered cart row with a divider above it. The index chooses the CartLineDto, and its
 * productId selects the unit options. The row itself is drawn by drawLineRow, with
 * LineQuantityEditor, LinePriceEditor and LineDeleteAction as its callbacks. These forward the
 * line's ids to lineRenderer, rowContent and footer. They are stored in the composer's remembered
 * slots and replaced only when the wrapped lambda, the line or the ratio changes.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.shared.api.dto.CartLineDto
import com.brarolia.pos.sync.UnitOption

class CartLinesWithDividerComposable(
    private val cartLines: List<CartLineDto>,
    private val productLines: Map<String, List<UnitOption>>,
    private val lineRenderer: (String, String, Double, Double) -> Unit,
    private val rowContent: (String, String, String, Double, Double) -> Unit,
    private val footer: (String) -> Unit
) : (androidx.compose.foundation.lazy.LazyItemScope, Int, Composer, Int) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: androidx.compose.foundation.lazy.LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        var dirty = p4
        // If no change state was passed for the scope, the composer decides changed or unchanged;
        // the index is handled the same way below.
        if ((p4 and 6) == 0) {
            dirty = dirty or (if (p3.changed(p1)) 4 else 2)
        }
        if ((p4 and 0x30) == 0) {
            dirty = dirty or (if (p3.changed(p2)) 32 else 16)
        }
        if (p3.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            val l = cartLines[p2]
            val changedFlags = (0xe and dirty) or (0x70 and dirty)
            p3.startReplaceGroup(527643307)
            // Same base-to-entered ratio given to the quantity callback: 24 base units over
            // quantity 2 is 12, and a zero quantity yields 1.0.
            val activeTabIndex = if (l.quantity == 0.0) 1.0 else l.quantityInBaseUnit / l.quantity

            // The divider is emitted inside the replace group before the row, so every row, the
            // first included, gets one above it.
            HorizontalDivider(color = EnaroPalette.border)
            val lineNumber = p2 + 1
            // Products without options get an empty list instead of null.
            val units = productLines[l.productId] ?: emptyList()

            // Each callback is reused from the slot table unless one of its inputs changed
            val updateChanged = p3.changed(lineRenderer) or p3.changedInstance(l) or p3.changed(activeTabIndex)
            // The three remembered reads use consecutive slots, so keep their order and run all
            // three on every pass to keep each cached callback matched to its slot.
            val cachedUpdate = p3.rememberedValue()
            val onUpdate = if (!updateChanged && cachedUpdate !== Composer.Empty) {
                cachedUpdate
            } else {
                LineQuantityEditor(lineRenderer, l, activeTabIndex).also { p3.updateRememberedValue(it) }
            } as (Double) -> Unit

            val switchChanged = p3.changed(rowContent) or p3.changedInstance(l)
            val cachedSwitch = p3.rememberedValue()
            val onSwitchUnit = if (!switchChanged && cachedSwitch !== Composer.Empty) {
                cachedSwitch
            } else {
                LinePriceEditor(rowContent, l).also { p3.updateRememberedValue(it) }
            } as (UnitOption) -> Unit

            val deleteChanged = p3.changed(footer) or p3.changedInstance(l)
            val cachedDelete = p3.rememberedValue()
            val onDelete = if (!deleteChanged && cachedDelete !== Composer.Empty) {
                cachedDelete
            } else {
                LineDeleteAction(footer, l).also { p3.updateRememberedValue(it) }
            } as () -> Unit

            drawLineRow(
                lineNumber,
                l,
                activeTabIndex,
                units,
                onUpdate,
                onSwitchUnit,
                onDelete,
                p3,
                0x70 and (changedFlags shr 3)
            )

            p3.endReplaceGroup()
        } else {
            p3.skipToGroupEnd()
        }
    }
}
