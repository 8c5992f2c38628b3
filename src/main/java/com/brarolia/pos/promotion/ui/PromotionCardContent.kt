/*
 * Renders the promotion card for one list index from four untyped arguments, which are cast to the
 * scope, the index, the composer and the change mask. Flags for the scope and index are folded
 * into dirty, and the result is passed to composer.a. If that returns true, promotions[index] is
 * drawn with the store and the current paywall visibility, bracketed by composer.b and composer.i.
 * Otherwise composer.n is called.
 */
package com.brarolia.pos.promotion.ui

import androidx.compose.d.n
import com.brarolia.pos.promotion.editor.PromotionStore
import com.brarolia.pos.shared.api.dto.PromotionDto

internal class PromotionCardContent(
    private val promotions: List<PromotionDto>,
    private val state: PromotionStore.PromotionUiState,
    private val store: PromotionStore,
) : (Any?, Any?, Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?) {
        val scope = p1 as androidx.compose.b.e.c
        val index = (p2 as Number).toInt()
        val composer = p3 as n
        val changed = (p4 as Number).toInt()
        // Change flags for the scope and index parameters.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.b(scope)) 4 else 2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.d(index)) 32 else 16
        }
        // Only bits 0, 1, 4 and 7 take part here. For example, changed 0 with both checks false
        // gives dirty 18, which masks to 18 rather than 146, so the first argument is true.
        if (composer.a((dirty and 0x93) != 146, dirty and 1)) {
            val promotion = promotions[index]
            val itemDirty = 0xe and dirty
            composer.b(-1414138238)
            // itemDirty is at most 14, so shifting it right by 3 and masking with 0xe yields 0 as
            // the last argument.
            PromotionScreen.RenderPromotionCard(
                promotion,
                state.isPaywallVisible(),
                store,
                composer,
                0xe and (itemDirty shr 3),
            )
            composer.i()
        } else {
            composer.n()
        }
    }
}
