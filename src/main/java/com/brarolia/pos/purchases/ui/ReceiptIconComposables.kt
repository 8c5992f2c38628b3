package com.brarolia.pos.purchases.ui

import androidx.compose.b.d.az
import androidx.compose.c.a.a_2
import androidx.compose.c.a.b.w
import androidx.compose.e.q
import androidx.compose.e.x.h
import androidx.compose.material3.aq
import androidx.compose.runtime.Composable

/**
 * Singleton holding @Composable lambdas for icons used as slot parameters.
 */
object ReceiptIconComposables {

    /**
     * The three lambdas differ only in the first argument to aq.a. The null and 18.0f arguments
     * are shared, so edit them together.
     */
    val firstLambda: @Composable () -> Unit = {
        aq.a(
            androidx.compose.c.a.b.n.a(a_2.a()),
            null,
            az.c(q.a, h.c(18.0f))
        )
    }

    val secondLambda: @Composable () -> Unit = {
        aq.a(
            w.a(a_2.a()),
            null,
            az.c(q.a, h.c(18.0f))
        )
    }

    val thirdLambda: @Composable () -> Unit = {
        aq.a(
            androidx.compose.c.a.b.k.a(a_2.a()),
            null,
            az.c(q.a, h.c(18.0f))
        )
    }
}
