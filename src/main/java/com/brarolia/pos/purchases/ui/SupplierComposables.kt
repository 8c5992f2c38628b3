package com.brarolia.pos.purchases.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Text

/**
 * Singleton holding composable lambdas used as slot parameters
 * in the supplier screens.
 */
object SupplierComposables {

    val iconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            null,
            Modifier.size(18.dp)
        )
    }

    /**
     * Unlike iconLambda, this passes no size.
     */
    val toggleLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.LocalShipping,
            null
        )
    }

    /**
     * Same call sequence as PurchaseComposables.newPurchaseLambda with a different label. The
     * RowScope receiver limits it to row slots.
     */
    val newSupplierLambda: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Add,
            null
        )
        Spacer(Modifier.width(8.dp))
        Text("Nuevo proveedor")
    }
}
