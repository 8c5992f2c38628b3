/*
 * Supplies ready-made composable lambdas for the tier editor's add and delete buttons, its empty
 * and advisory messages, and a percent suffix. Each is a property holding a lambda, not a
 * function, so callers hand it directly to a slot parameter. The receiver type, RowScope,
 * ColumnScope or none, decides which kind of container slot each one fits.
 */
package com.brarolia.pos.pricing.editor

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography

// Shared composable slot contents for the price tier editor.
object PriceTierContent {
  /**
   * The RowScope receiver fits a row-shaped slot such as a button's content; the 4 dp spacer
   * separates icon from label.
   */
  val addButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(Icons.Default.Add, "Agregar tramo")
    Spacer(Modifier.width(4.dp))
    Text("Agregar")
  }

  /**
   * Uses the theme's error color because, per its text, a product with no tiers cannot be sold.
   */
  val emptyTiersContent: @Composable (ColumnScope.() -> Unit) = {
    Text(
      "No hay tramos de precio definidos. El producto no podrá venderse.",
      modifier = Modifier.padding(16.dp),
      color = MaterialTheme.colorScheme.error
    )
  }

  /**
   * Untinted, so the icon takes the surrounding content color.
   */
  val deleteTierButtonContent: @Composable (() -> Unit) = {
    Icon(Icons.Default.Close, "Eliminar tramo")
  }

  /**
   * Renders muted small text only; it checks no prices itself.
   */
  val decreasingPricesContent: @Composable (ColumnScope.() -> Unit) = {
    Text(
      "Los precios deberian ser decrecientes para incentivar compras en mayoreo.",
      modifier = Modifier.padding(12.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall
    )
  }

  /**
   * Same icon and description as deleteTierButtonContent, but tinted with the palette's danger
   * color.
   */
  val deleteTierButtonThemedContent: @Composable (() -> Unit) = {
    Icon(
      Icons.Default.Close,
      "Eliminar tramo",
      tint = AppPalette.danger
    )
  }

  /**
   * Copies the shared label style with only its color replaced, leaving the original style
   * unchanged.
   */
  val percentSuffixContent: @Composable (() -> Unit) = {
    Text(
      text = "%",
      style = AppTypography.getLabelTextStyle().copy(color = AppPalette.steel)
    )
  }
}
