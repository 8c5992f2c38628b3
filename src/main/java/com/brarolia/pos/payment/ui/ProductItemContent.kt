/*
 * Draws one product search result row at a given index, or skips it when the change flags allow.
 * The row takes its dto from products, its query text and selected flag from selectionState, and a
 * click handler that selects that index through sink.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.material3.aa
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.cart.PosSearchViewModel
import com.brarolia.pos.shared.api.dto.ProductSearchResultDto

class ProductItemContent(
    private val products: List<ProductSearchResultDto>,
    private val sink: PosSearchViewModel,
    private val selectionState: androidx.compose.d.bB,
) : Function4<androidx.compose.b.e.c, Int, androidx.compose.d.n, Int, Unit> {
    override operator fun invoke(item: androidx.compose.b.e.c, index: Int, composer: androidx.compose.d.n, changed: Int) {
        // Change flags: bits 1-3 for the item scope, bits 4-6 for the index
        var dirty = changed
        // Example: with changed = 0, a false check on item adds 2 and a true check adds 4.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.b(item)) 4 else 2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.d(index)) 32 else 16
        }
        // With changed = 0 and both checks false, dirty = 18; 18 and 0x93 is 18, not 146, so the
        // first argument is true.
        if (composer.a((dirty and 0x93) != 146, dirty and 1)) {
            val dto = products[index]
            val rowChanged = (0xe and dirty) or (0x70 and dirty)
            composer.b(1838910473)
            val query = currentState(selectionState).a()
            val isSelected = index == currentState(selectionState).c()
            // A 32 bit for index forces a new click handler instead of reusing the stored one.
            val invalid = composer.c(sink) or
                ((((rowChanged and 0x70) xor 0x30) > 32 && composer.d(index)) || (rowChanged and 0x30) == 32)
            val remembered = composer.s()
            val onClick: Function0<Unit>
            if (!invalid && remembered !== androidx.compose.d.n.a.a()) {
                onClick = remembered as Function0<Unit>
            } else {
                onClick = EmitQuantityAction(sink, index)
                composer.a(onClick)
            }
            ProductResultRow(dto, query, isSelected, onClick, composer, 0xe and (rowChanged shr 6))
            // For three results, indices 0 and 1 take this branch with the border colour, and
            // index 2 takes the empty branch.
            if (index < currentState(selectionState).b().size - 1) {
                composer.b(1583352498)
                aa.a(null, 0.0f, PosPalette.border, composer, 384, 3)
                composer.i()
            } else {
                composer.b(1839330429)
                composer.i()
            }
            composer.i()
        } else {
            composer.n()
        }
    }
}
