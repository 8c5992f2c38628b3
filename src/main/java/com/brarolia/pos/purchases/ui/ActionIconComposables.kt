package com.brarolia.pos.purchases.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.filled.Add

/**
 * Singleton holding @Composable lambdas for action icons
 * used as slot parameters in the purchases UI.
 */
object ActionIconComposables {
    /**
     * Same arguments as secondaryIconLambda. Change both together if they must keep matching.
     */
    val primaryIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            null,
            Modifier.size(18.dp)
        )
    }

    /**
     * A separate val, so this slot can diverge from primaryIconLambda without affecting it.
     */
    val secondaryIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            null,
            Modifier.size(18.dp)
        )
    }
}
