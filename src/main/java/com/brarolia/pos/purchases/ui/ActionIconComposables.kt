package com.brarolia.pos.purchases.ui

import androidx.compose.b.d.az
import androidx.compose.c.a.a_2
import androidx.compose.e.q
import androidx.compose.e.x.h
import androidx.compose.material3.aq
import androidx.compose.runtime.Composable

/**
 * Singleton holding @Composable lambdas for action icons
 * used as slot parameters in the purchases UI.
 */
object ActionIconComposables {
    /**
     * Same arguments as secondaryIconLambda. Change both together if they must keep matching.
     */
    val primaryIconLambda: @Composable () -> Unit = {
        aq.a(
            androidx.compose.c.a.b.b_2.a(a_2.a()),
            null,
            az.c(q.a, h.c(18.0f))
        )
    }

    /**
     * A separate val, so this slot can diverge from primaryIconLambda without affecting it.
     */
    val secondaryIconLambda: @Composable () -> Unit = {
        aq.a(
            androidx.compose.c.a.b.b_2.a(a_2.a()),
            null,
            az.c(q.a, h.c(18.0f))
        )
    }
}
