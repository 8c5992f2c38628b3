package com.brarolia.pos.purchases.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit

/**
 * Singleton holding @Composable lambdas for icons used as slot parameters.
 */
object ReceiptIconComposables {

    /**
     * The three lambdas differ only in the icon. The null and 18.0f arguments
     * are shared, so edit them together.
     */
    val confirmIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.CheckCircle,
            null,
            Modifier.size(18.dp)
        )
    }

    val editIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Edit,
            null,
            Modifier.size(18.dp)
        )
    }

    val cancelIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Cancel,
            null,
            Modifier.size(18.dp)
        )
    }
}
