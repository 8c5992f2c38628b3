package com.brarolia.pos.pricing.editor

import androidx.compose.b.d.aB
import androidx.compose.b.d.ak
import androidx.compose.b.d.aw
import androidx.compose.b.d.az
import androidx.compose.b.d.p
import androidx.compose.c.a.a_2
import androidx.compose.c.a.b.b_2
import androidx.compose.e.q
import androidx.compose.e.x.h
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography

// Shared composable slot contents for the price tier editor.
object PriceTierContent {
  /**
   * The icon has its own content description, "Agregar tramo", alongside the visible "Agregar"
   * label.
   */
  val addButtonContent: @Composable (aw.() -> Unit) = {
    Icon(b_2.a(a_2.a()), "Agregar tramo")
    aB.a(az.a(q, h.c(4f)))
    Text("Agregar")
  }

  /**
   * Shown when no price tiers exist; the text warns that the product cannot be sold without at
   * least one.
   */
  val emptyTiersContent: @Composable (p.() -> Unit) = {
    Text(
      "No hay tramos de precio definidos. El producto no podrá venderse.",
      modifier = ak.a(q, h.c(16f)),
      color = MaterialTheme.colorScheme.z()
    )
  }

  val deleteTierButtonContent: @Composable (() -> Unit) = {
    Icon(androidx.compose.c.a.b.p.a(a_2.a()), "Eliminar tramo")
  }

  /**
   * Advisory text only: it asks for decreasing prices but does not block or correct the tiers.
   */
  val decreasingPricesContent: @Composable (p.() -> Unit) = {
    Text(
      "Los precios deberian ser decrecientes para incentivar compras en mayoreo.",
      modifier = ak.a(q, h.c(12f)),
      color = MaterialTheme.colorScheme.m(),
      style = MaterialTheme.typography.l()
    )
  }

  /**
   * Same icon and description as deleteTierButtonContent, differing only by the AppPalette.danger
   * tint.
   */
  val deleteTierButtonThemedContent: @Composable (() -> Unit) = {
    Icon(
      androidx.compose.c.a.b.p.a(a_2.a()),
      "Eliminar tramo",
      tint = AppPalette.danger
    )
  }

  /**
   * Suffix for percentage inputs, using the label text style recoloured to AppPalette.steel.
   */
  val percentSuffixContent: @Composable (() -> Unit) = {
    Text(
      text = "%",
      style = AppTypography.getLabelTextStyle().a(AppPalette.steel)
    )
  }
}
