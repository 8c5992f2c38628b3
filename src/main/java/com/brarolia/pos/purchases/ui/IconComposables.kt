package com.brarolia.pos.purchases.ui

import androidx.compose.b.d.az
import androidx.compose.c.a.a_2
import androidx.compose.c.a.b.ai
import androidx.compose.e.q
import androidx.compose.e.x.h
import androidx.compose.material3.aq
import androidx.compose.runtime.Composable

/**
 * Singleton holding a composable lambda for use as an icon slot.
 */
object IconComposables {
    /**
     * Held in an object, so one lambda instance is created once and shared by every caller.
     */
    val iconLambda: @Composable () -> Unit = {
        aq.a(
            ai.a(a_2.a()),
            null,
            az.c(q.a, h.c(18.0f))
        )
    }
}
