package com.brarolia.pos.promotion.ui

import androidx.compose.b.d.ak
import androidx.compose.b.d.au
import androidx.compose.b.d.aw
import androidx.compose.b.d.ax
import androidx.compose.b.d.az
import androidx.compose.b.p
import androidx.compose.c.a.a_2
import androidx.compose.c.a.b.J
import androidx.compose.d.bG
import androidx.compose.d.d_2
import androidx.compose.d.n
import androidx.compose.e.h.aa
import androidx.compose.e.l_2
import androidx.compose.e.q
import androidx.compose.material3.aq
import androidx.compose.material3.bT
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.theme.ThemeShapes
import com.brarolia.pos.inventory.ProductLite
import com.brarolia.pos.promotion.editor.PromotionStore

/**
 * Renders the promotion at one index; the index must lie within promotions.
 */
internal class PromotionItemContent(
    private val promotions: List<ProductLite>,
    private val store: PromotionStore,
    private val onSelect: () -> Unit,
) : (Any?, Any?, Any?, Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?) {
        val scope = p1 as androidx.compose.b.e.c
        val index = (p2 as Number).toInt()
        val composer = p3 as n
        val changed = (p4 as Number).toInt()
        // Change flags for the scope and index parameters.
        var dirty = changed
        // When neither scope bit (mask 6) is set, dirty gains 4 if composer.b(scope) is true, else
        // 2.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.b(scope)) 4 else 2
        }
        // The index bits (mask 0x30) work the same way: 32 if composer.d(index) is true, else 16.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.d(index)) 32 else 16
        }
        // 0x93 keeps bits 1, 2, 16 and 128, so the first argument is false only when 2, 16 and 128
        // are set and bit 1 is clear (146).
        if (composer.a((dirty and 0x93) != 146, dirty and 1)) {
            // An index outside promotions throws IndexOutOfBoundsException.
            val item = promotions[index]
            val promotion = item
            // itemDirty keeps only bits 0xe, so (itemDirty and 0x70) is 0. Then 0 xor 0x30 is 48 >
            // 32, so composer.b(promotion) is always evaluated.
            val itemDirty = 0xe and dirty
            composer.b(1824880019)
            // The cast to aa throws if rowShape is of any other type.
            val modifier = androidx.compose.e.e.h.a(
                az.a(q.a, 0.0f, 1),
                ThemeShapes.shapes.rowShape as aa,
            )
            // Cached click handler, rebuilt when store, item or callback change.
            val invalid = composer.c(store) or
                (((itemDirty and 0x70) xor 0x30) > 32 && composer.b(promotion) || (itemDirty and 0x30) == 32) or
                composer.b(onSelect)
            val cached = composer.s()
            // Reuses the stored handler only when no input changed and the slot is not n.a.a();
            // otherwise a new ItemClickAction replaces it.
            val onClick = if (!invalid && cached !== n.a.a()) {
                cached
            } else {
                ItemClickAction(store, promotion, onSelect).also { composer.a(it as Any) }
            }
            val modifier2 = ak.a(
                p.a(
                    modifier,
                    false,
                    null,
                    null,
                    null,
                    onClick as () -> Unit,
                    15,
                ),
                androidx.compose.e.x.h.c(12.0f),
            )

            // Row: icon box followed by the text column.
            val rowPolicy = au.a(
                androidx.compose.b.d.d.a(androidx.compose.e.x.h.c(12.0f)),
                androidx.compose.e.d.a.k(),
                composer,
                54,
            )
            // The row, the icon box and the column each repeat this sequence in the same order:
            // hash, locals, modifier, factory, then five bG calls.
            val rowHash = androidx.compose.d.i.c(composer, 0).hashCode()
            val rowLocals = composer.t()
            val rowModifier = l_2.a(composer, modifier2)
            val rowFactory = androidx.compose.e.o.h.a.a()
            if (composer.a() !is d_2) {
                androidx.compose.d.i.a()
            }
            composer.o()
            if (composer.b()) {
                composer.a(rowFactory)
            } else {
                composer.p()
            }
            bG.a(composer, rowPolicy, androidx.compose.e.o.h.a.e())
            bG.a(composer, rowLocals, androidx.compose.e.o.h.a.d())
            bG.b(composer, rowHash, androidx.compose.e.o.h.a.f())
            bG.a(composer, androidx.compose.e.o.h.a.g())
            bG.a(composer, rowModifier, androidx.compose.e.o.h.a.c())
            // The column's modifier is built from rowScope, so it belongs inside this row.
            val rowScope: aw = ax

            // The cast to aa throws if iconShape is of any other type.
            val iconModifier = androidx.compose.b.c.a(
                androidx.compose.e.e.h.a(
                    az.c(q.a, androidx.compose.e.x.h.c(38.0f)),
                    ThemeShapes.shapes.iconShape as aa,
                ),
                PosColors.iconContainer,
                null,
                2,
            )
            val boxPolicy = androidx.compose.b.d.g.a(androidx.compose.e.d.a.e(), false)
            val boxHash = androidx.compose.d.i.c(composer, 0).hashCode()
            val boxLocals = composer.t()
            val boxModifier = l_2.a(composer, iconModifier)
            val boxFactory = androidx.compose.e.o.h.a.a()
            if (composer.a() !is d_2) {
                androidx.compose.d.i.a()
            }
            composer.o()
            if (composer.b()) {
                composer.a(boxFactory)
            } else {
                composer.p()
            }
            bG.a(composer, boxPolicy, androidx.compose.e.o.h.a.e())
            bG.a(composer, boxLocals, androidx.compose.e.o.h.a.d())
            bG.b(composer, boxHash, androidx.compose.e.o.h.a.f())
            bG.a(composer, androidx.compose.e.o.h.a.g())
            bG.a(composer, boxModifier, androidx.compose.e.o.h.a.c())
            aq.a(
                J.a(a_2.a()),
                null,
                az.c(q.a, androidx.compose.e.x.h.c(18.0f)),
                PosColors.textSecondary,
                composer,
                3504,
                0,
            )
            // Matches the composer.o() of the icon box, so the column below is a sibling of the
            // box, not its child.
            composer.q()

            val columnModifier = aw.a(rowScope, q.a, 1.0f, false, 2, null)
            val columnPolicy = androidx.compose.b.d.n.a(
                androidx.compose.b.d.d.c(),
                androidx.compose.e.d.a.m(),
                composer,
                0,
            )
            val columnHash = androidx.compose.d.i.c(composer, 0).hashCode()
            val columnLocals = composer.t()
            val columnNodeModifier = l_2.a(composer, columnModifier)
            val columnFactory = androidx.compose.e.o.h.a.a()
            if (composer.a() !is d_2) {
                androidx.compose.d.i.a()
            }
            composer.o()
            if (composer.b()) {
                composer.a(columnFactory)
            } else {
                composer.p()
            }
            bG.a(composer, columnPolicy, androidx.compose.e.o.h.a.e())
            bG.a(composer, columnLocals, androidx.compose.e.o.h.a.d())
            bG.b(composer, columnHash, androidx.compose.e.o.h.a.f())
            bG.a(composer, androidx.compose.e.o.h.a.g())
            bG.a(composer, columnNodeModifier, androidx.compose.e.o.h.a.c())
            val name = promotion.name
            bT.a(
                name,
                null,
                PosColors.textPrimary,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                androidx.compose.e.w.f.p.a.b(),
                false,
                1,
                0,
                null,
                PosTypography.titleStyle(composer, 6),
                composer,
                384,
                24960,
                110586,
            )
            val sku = promotion.sku
            bT.a(
                sku,
                null,
                PosColors.textSecondary,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                PosTypography.captionStyle(composer, 6),
                composer,
                384,
                0,
                131066,
            )
            // These two q() calls match the column's and the row's o(), closing them innermost
            // first.
            composer.q()
            composer.q()
            // Matches composer.b(1824880019) at the start of the body.
            composer.i()
        } else {
            composer.n()
        }
    }
}
