package com.brarolia.pos.purchases.ui

import androidx.compose.b.d.aB
import androidx.compose.b.d.aw
import androidx.compose.b.d.az
import androidx.compose.b.e.c
import androidx.compose.c.a.a_2
import androidx.compose.c.a.b.P
import androidx.compose.e.q
import androidx.compose.e.x.h
import androidx.compose.material3.aq
import androidx.compose.material3.bT
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.purchases.ui.components.PurchaseSummaryRow

/**
 * Singleton holding @Composable lambdas for slot parameters used in the
 * purchases UI.
 */
object PurchaseComposables {

    /**
     * Unlike the other lambdas here, this one passes the text "Proveedores" instead of null, and
     * an AppPalette tint instead of the 18.0f argument.
     */
    val titleLambda: @Composable () -> Unit = {
        aq.a(
            P.a(a_2.a()),
            "Proveedores",
            tint = AppPalette.iconTint
        )
    }

    val iconLambda: @Composable () -> Unit = {
        aq.a(
            P.a(a_2.a()),
            null,
            az.c(q.a, h.c(18.0f))
        )
    }

    val secondIconLambda: @Composable () -> Unit = {
        aq.a(
            androidx.compose.c.a.b.b_2.a(a_2.a()),
            null,
            az.c(q.a, h.c(18.0f))
        )
    }

    /**
     * Runs with receiver c, so it can only be passed where a c-scoped lambda is expected.
     */
    val boxLambda: @Composable c.() -> Unit = {
        PurchaseSummaryRow()
    }

    /**
     * Composables emit in call order: aq.a first, then aB.a with 8.0f, then the label. Reordering
     * changes the layout.
     */
    val newPurchaseLambda: @Composable aw.() -> Unit = {
        aq.a(
            androidx.compose.c.a.b.b_2.a(a_2.a()),
            null
        )
        aB.a(az.a(q.a, h.c(8.0f)))
        bT.a("Nueva compra")
    }
}
