package com.brarolia.pos.promotion.ui

import androidx.compose.d.n
import com.brarolia.pos.shared.api.dto.PromotionDto

internal class PromotionListItemContent(
    private val promotions: List<PromotionDto>,
    private val onSelect: (PromotionDto) -> Unit,
    private val selectedId: String?,
    private val content: ((PromotionDto, n, Int) -> Unit)?,
) : (Any?, Any?, Any?, Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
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
        // As in the other item renderers, a masked value of 146 makes the first argument false.
        if (composer.a((dirty and 0x93) != 146, dirty and 1)) {
            val promotion = promotions[index]
            val itemDirty = 0xe and dirty
            composer.b(-1205831527)
            // Cached click handler, rebuilt when callback or promotion change.
            val invalid = composer.b(onSelect) or composer.c(promotion)
            val cached = composer.s()
            val onClick = if (!invalid && cached !== n.a.a()) {
                cached
            } else {
                PromotionClickAction(onSelect, promotion).also { composer.a(it as Any) }
            }
            // A null selectedId matches only a promotion whose id is also null.
            val selected = selectedId == promotion.id
            val detail: ((n, Int) -> Unit)?
            if (content != null) {
                composer.b(-1205622867)
                detail = androidx.compose.d.d.g.a(
                    -1649209918,
                    true,
                    PromotionDetailContent(content, promotion),
                    composer,
                    54,
                ) as (n, Int) -> Unit
                composer.i()
            } else {
                composer.b(-1205542980)
                composer.i()
                detail = null
            }
            // 0xe and (itemDirty shr 3) is always 0 or 1. The second null means no modifier
            // override.
            PromotionUi.PromotionRow(
                promotion,
                onClick as () -> Unit,
                null,
                selected,
                false,
                detail,
                composer,
                0xe and (itemDirty shr 3),
                20,
            )
            composer.i()
        } else {
            composer.n()
        }
    }
}
