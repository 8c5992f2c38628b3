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
import androidx.compose.foundation.lazy.LazyItemScope
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.pricing.ui.PurchaseSummaryRow

/**
 * Singleton holding @Composable lambdas for slot parameters used in the
 * purchases UI.
 */
object PurchaseComposables {

    /**
     * Unlike the other lambdas here, this one passes the text "Proveedores" instead of null, and
     * an AppPalette tint instead of the 18.dp size.
     */
    val titleLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.LocalShipping,
            "Proveedores",
            tint = AppPalette.iconTint
        )
    }

    val iconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.LocalShipping,
            null,
            Modifier.size(18.dp)
        )
    }

    val secondIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            null,
            Modifier.size(18.dp)
        )
    }

    /**
     * Runs with a LazyItemScope receiver, so it can only be passed where an item lambda is
     * expected.
     */
    val boxLambda: @Composable LazyItemScope.() -> Unit = {
        PurchaseSummaryRow()
    }

    /**
     * Composables emit in call order: the icon first, then an 8.dp spacer, then the label.
     * Reordering changes the layout.
     */
    val newPurchaseLambda: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Add,
            null
        )
        Spacer(Modifier.width(8.dp))
        Text("Nueva compra")
    }
}
