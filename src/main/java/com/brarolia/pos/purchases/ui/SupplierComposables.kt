package com.brarolia.pos.purchases.ui

import androidx.compose.b.d.aB
import androidx.compose.b.d.aw
import androidx.compose.b.d.az
import androidx.compose.c.a.a_2
import androidx.compose.c.a.b.P
import androidx.compose.e.q
import androidx.compose.e.x.h
import androidx.compose.material3.aq
import androidx.compose.material3.bT
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.ui.components.StatusIcon

/**
 * Singleton holding composable lambdas used as slot parameters
 * in the supplier screens.
 */
object SupplierComposables {

    val iconLambda: @Composable () -> Unit = {
        aq.a(
            androidx.compose.c.a.b.b_2.a(a_2.a()),
            null,
            az.c(q.a, h.c(18.0f))
        )
    }

    /**
     * Unlike iconLambda, this passes no 18.0f argument and no null. Only the first argument
     * reaches StatusIcon.
     */
    val toggleLambda: @Composable () -> Unit = {
        StatusIcon(
            P.a(a_2.a())
        )
    }

    /**
     * Same call sequence as PurchaseComposables.newPurchaseLambda with a different label. The aw
     * receiver limits it to aw-scoped slots.
     */
    val newSupplierLambda: @Composable aw.() -> Unit = {
        aq.a(
            androidx.compose.c.a.b.b_2.a(a_2.a()),
            null
        )
        aB.a(az.a(q.a, h.c(8.0f)))
        bT.a("Nuevo proveedor")
    }
}
