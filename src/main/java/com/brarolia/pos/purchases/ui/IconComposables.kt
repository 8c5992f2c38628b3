package com.brarolia.pos.purchases.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.filled.Receipt

/**
 * Singleton holding a composable lambda for use as an icon slot.
 */
object IconComposables {
    /**
     * Held in an object, so one lambda instance is created once and shared by every caller.
     */
    val iconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.Receipt,
            null,
            Modifier.size(18.dp)
        )
    }
}
