/*
 * Supplies small composable lambdas for picking a discount type: a search icon, dollar and percent
 * symbols tinted Steel, and Spanish labels for percentage, fixed amount, product and category.
 * Text and the palette are referenced by their full names instead of through imports.
 */
package com.brarolia.pos.promotion.ui

import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object DiscountTypeOptions {
    /**
     * Only the height is fixed at 18dp here, unlike the size(18.dp) icons in IconContent, which
     * set both sides.
     */
    val iconContent: @Composable () -> Unit = { Icon(Icons.Default.Search, null, Modifier.height(18.dp)) }
    val currencyContent: @Composable () -> Unit = { androidx.compose.material3.Text("$", color = com.brarolia.pos.core.theme.EnaroPalette.Steel) }
    val percentContent: @Composable () -> Unit = { androidx.compose.material3.Text("%", color = com.brarolia.pos.core.theme.EnaroPalette.Steel) }
    val percentageLabelContent: @Composable () -> Unit = { androidx.compose.material3.Text("Porcentaje") }
    val fixedAmountLabelContent: @Composable () -> Unit = { androidx.compose.material3.Text("Monto fijo") }
    val productLabelContent: @Composable () -> Unit = { androidx.compose.material3.Text("Producto") }
    val categoryLabelContent: @Composable () -> Unit = { androidx.compose.material3.Text("Categoría") }
}
