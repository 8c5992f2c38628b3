package com.brarolia.pos.cashclose.ui

import androidx.compose.b.d.aB
import androidx.compose.b.d.ak
import androidx.compose.b.d.au
import androidx.compose.b.d.aw
import androidx.compose.b.d.ax
import androidx.compose.b.d.az
import androidx.compose.d.B
import androidx.compose.d.bG
import androidx.compose.d.d_2
import androidx.compose.e.l.Q
import androidx.compose.e.l_2
import androidx.compose.e.w.a.t
import androidx.compose.e.x.v
import androidx.compose.material3.bT

import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact as formatQuantity
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as TypographyKt
import com.brarolia.pos.shared.api.dto.CartLineDto

/**
 * Draws the row for cartLines[index]; the list must hold more than index entries or the read
 * throws IndexOutOfBoundsException.
 */
class CartLineItemRow(
    private val cartLines: List<CartLineDto>,
) : Function4<androidx.compose.b.e.c, Int, androidx.compose.d.n, Int, Unit> {
    override fun invoke(item: androidx.compose.b.e.c, index: Int, composer: androidx.compose.d.n, changed: Int) {
        var modifiedChanged = changed
        // When bits 1–2 of changed (mask 6) are both zero, the item state is filled in as 4 or 2
        // from composer.b(item).
        if (changed and 6 == 0) {
            modifiedChanged = modifiedChanged or if (composer.b(item)) 4 else 2
        }

        // Likewise for index in bits 4–5 (mask 48), filled in as 32 or 16.
        if (changed and 48 == 0) {
            modifiedChanged = modifiedChanged or if (composer.d(index)) 32 else 16
        }

        // The body runs unless the value masked with 147 is exactly 146 (bits 1, 4 and 7 set, bit
        // 0 clear); for example, 146 alone takes the else branch.
        if (composer.a(modifiedChanged and 147 != 146, modifiedChanged and 1)) {
            val line = cartLines[index]
            composer.b(1233017601)

            // Column: full width, 9dp vertical padding
            val columnModifier = ak.a(
                az.a(androidx.compose.e.q.a, 0.0f, 1),
                0.0f,
                androidx.compose.e.x.h.c(9.0f),
                1
            )
            val columnPolicy: Q = androidx.compose.b.d.n.a(
                androidx.compose.b.d.d.c(),
                androidx.compose.e.d.a.m(),
                composer,
                0
            )
            val columnHash = androidx.compose.d.i.c(composer, 0).hashCode()
            val columnLocals: B = composer.t()
            val columnMaterialized = l_2.a(composer, columnModifier)
            val columnFactory = androidx.compose.e.o.h.a.a()
            // This check, the branch on composer.b() and the five bG calls repeat the same way for
            // each container; each composer.o() is balanced by a later composer.q(), innermost
            // first.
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
            bG.a(composer, columnMaterialized, androidx.compose.e.o.h.a.c())

            // Row: full width, 10dp spacing
            val rowModifier = az.a(androidx.compose.e.q.a, 0.0f, 1)
            val rowPolicy: Q = au.a(
                androidx.compose.b.d.d.a(androidx.compose.e.x.h.c(10.0f)),
                androidx.compose.e.d.a.k(),
                composer,
                54
            )
            val rowHash = androidx.compose.d.i.c(composer, 0).hashCode()
            val rowLocals: B = composer.t()
            val rowMaterialized = l_2.a(composer, rowModifier)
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
            bG.a(composer, rowMaterialized, androidx.compose.e.o.h.a.c())

            // Inner row with weight 1: line number and product name
            val nameRowModifier = aw.a(ax, androidx.compose.e.q.a, 1.0f, false, 2, null)
            val nameRowPolicy: Q = au.a(
                androidx.compose.b.d.d.a(),
                androidx.compose.e.d.a.j(),
                composer,
                0
            )
            val nameRowHash = androidx.compose.d.i.c(composer, 0).hashCode()
            val nameRowLocals: B = composer.t()
            val nameRowMaterialized = l_2.a(composer, nameRowModifier)
            val nameRowFactory = androidx.compose.e.o.h.a.a()
            if (composer.a() !is d_2) {
                androidx.compose.d.i.a()
            }
            composer.o()
            if (composer.b()) {
                composer.a(nameRowFactory)
            } else {
                composer.p()
            }
            bG.a(composer, nameRowPolicy, androidx.compose.e.o.h.a.e())
            bG.a(composer, nameRowLocals, androidx.compose.e.o.h.a.d())
            bG.b(composer, nameRowHash, androidx.compose.e.o.h.a.f())
            bG.a(composer, androidx.compose.e.o.h.a.g())
            bG.a(composer, nameRowMaterialized, androidx.compose.e.o.h.a.c())

            // The shown number is 1-based: index 0 displays "1".
            bT.a(
                (index + 1).toString(),
                null,
                PosPalette.Slate,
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
                TypographyKt.label(composer, 6),
                composer,
                384,
                0,
                131066
            )
            aB.a(az.a(androidx.compose.e.q.a, androidx.compose.e.x.h.c(8.0f)), composer, 6)
            bT.a(
                line.productName,
                null,
                0L,
                null,
                v.a(14),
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
                TypographyKt.body(composer, 6),
                composer,
                24576,
                0,
                131054
            )
            // Closes the name row; the quantity and total below belong to the outer row.
            composer.q()
            // Fixed sizes of 56dp here and 96dp for the total keep these columns lined up from row
            // to row.
            bT.a(
                formatQuantity(line.quantity),
                az.a(androidx.compose.e.q.a, androidx.compose.e.x.h.c(56.0f)),
                0L,
                null,
                v.a(14),
                null,
                null,
                null,
                0L,
                null,
                androidx.compose.e.w.f.h.d(androidx.compose.e.w.f.h.a.f()),
                0L,
                0,
                false,
                0,
                0,
                null,
                TypographyKt.numeric(composer, 6),
                composer,
                24624,
                0,
                130028
            )
            bT.a(
                formatCents(line.lineTotalCents),
                az.a(androidx.compose.e.q.a, androidx.compose.e.x.h.c(96.0f)),
                0L,
                null,
                v.a(14),
                null,
                t.a.d(),
                null,
                0L,
                null,
                androidx.compose.e.w.f.h.d(androidx.compose.e.w.f.h.a.f()),
                0L,
                0,
                false,
                0,
                0,
                null,
                TypographyKt.numeric(composer, 6),
                composer,
                1597488,
                0,
                129964
            )
            // Closes the outer row; the discount line is stacked below it inside the column.
            composer.q()
            // Discount line, shown only when the line has a discount
            if (line.lineDiscountCents <= 0L) {
                composer.b(-1615566542)
                composer.i()
            } else {
                composer.b(-1616122961)
                aB.a(az.b(androidx.compose.e.q.a, androidx.compose.e.x.h.c(4.0f)), composer, 6)
                // A null promotionName falls back to "promoción". The sign is the Unicode minus
                // (U+2212), not a hyphen. With a discount of 250 and no promotion, the label is
                // "Desc. promoción: −" followed by formatCents(250).
                val label = "Desc. ${line.promotionName ?: "promoción"}: −${formatCents(line.lineDiscountCents)}"
                bT.a(
                    label,
                    null,
                    PosPalette.Success,
                    null,
                    v.a(12),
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
                    TypographyKt.caption(composer, 6),
                    composer,
                    24960,
                    0,
                    131050
                )
                composer.i()
            }
            // Closes the column opened first, so what follows sits outside it.
            composer.q()
            androidx.compose.material3.aa.a(
                null,
                0.0f,
                PosPalette.Steel,
                composer,
                384,
                3
            )
            // Ends the block begun by composer.b(1233017601).
            composer.i()
        } else {
            // Reached only when the check on modifiedChanged is false; this path draws nothing.
            composer.n()
        }
    }
}
