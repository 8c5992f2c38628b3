package com.brarolia.pos.cashclose.ui

import androidx.compose.b.d.az
import androidx.compose.c.a.a.a.a
import androidx.compose.c.a.b.S
import androidx.compose.c.a.b.ag
import androidx.compose.material3.aq

import com.brarolia.pos.core.theme.EnaroPalette as PosPalette

/**
 * Each property wraps one private content function with its own integer constant, and the cast
 * assumes the result takes a composer and a changed value.
 */
object NavIcons {
    /** Ícono de retroceso con descripción "Volver". */
    val backButtonContent: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -954726340,
        false,
        { composer: androidx.compose.d.n, changed: Int -> BackButtonContent(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /** Ícono de 18dp sin descripción. */
    val backIconContent: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -1892751778,
        false,
        { composer: androidx.compose.d.n, changed: Int -> BackIconContent(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /** Ícono de 18dp sin descripción. */
    val listIconContent: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        2100988835,
        false,
        { composer: androidx.compose.d.n, changed: Int -> ListIconContent(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /** Ícono de 18dp sin descripción. */
    val closeIconContent: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        -853553464,
        false,
        { composer: androidx.compose.d.n, changed: Int -> CloseIconContent(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /** Ícono de 18dp sin descripción. */
    val cancelIconContent: Function2<androidx.compose.d.n, Int, Unit> = androidx.compose.d.d.g.a(
        1783733645,
        false,
        { composer: androidx.compose.d.n, changed: Int -> CancelIconContent(composer, changed) }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * Unlike the other four, this icon has the description "Volver" and the Carbon tint, and it
     * has no 18dp size.
     */
    private fun BackButtonContent(composer: androidx.compose.d.n, changed: Int) {
        // The icon is drawn unless the low two bits of changed are exactly 2. A changed value of 2
        // or 6 takes the else branch, while 0, 1 or 3 draw the icon.
        if (composer.a(changed and 3 != 2, changed and 1)) {
            aq.a(
                a.a(androidx.compose.c.a.a_2.a_3),
                "Volver",
                null,
                PosPalette.Carbon,
                composer,
                3120,
                4
            )
        } else {
            composer.n()
        }
    }

    private fun BackIconContent(composer: androidx.compose.d.n, changed: Int) {
        // Same low-bit rule as BackButtonContent: any changed value whose low two bits equal 2
        // skips drawing.
        if (composer.a(changed and 3 != 2, changed and 1)) {
            aq.a(
                ag.a(androidx.compose.c.a.a_2.b_2),
                null,
                az.c(androidx.compose.e.q.a, androidx.compose.e.x.h.c(18.0f)),
                0L,
                composer,
                432,
                8
            )
        } else {
            composer.n()
        }
    }

    private fun ListIconContent(composer: androidx.compose.d.n, changed: Int) {
        if (composer.a(changed and 3 != 2, changed and 1)) {
            aq.a(
                S.a(androidx.compose.c.a.a_2.b_2),
                null,
                az.c(androidx.compose.e.q.a, androidx.compose.e.x.h.c(18.0f)),
                0L,
                composer,
                432,
                8
            )
        } else {
            composer.n()
        }
    }

    private fun CloseIconContent(composer: androidx.compose.d.n, changed: Int) {
        if (composer.a(changed and 3 != 2, changed and 1)) {
            aq.a(
                ag.a(androidx.compose.c.a.a_2.b_2),
                null,
                az.c(androidx.compose.e.q.a, androidx.compose.e.x.h.c(18.0f)),
                0L,
                composer,
                432,
                8
            )
        } else {
            composer.n()
        }
    }

    private fun CancelIconContent(composer: androidx.compose.d.n, changed: Int) {
        if (composer.a(changed and 3 != 2, changed and 1)) {
            aq.a(
                S.a(androidx.compose.c.a.a_2.b_2),
                null,
                az.c(androidx.compose.e.q.a, androidx.compose.e.x.h.c(18.0f)),
                0L,
                composer,
                432,
                8
            )
        } else {
            composer.n()
        }
    }
}
