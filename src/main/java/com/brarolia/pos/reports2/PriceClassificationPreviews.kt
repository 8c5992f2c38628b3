/*
 * Offers three composable lambdas with receiver c, each calling one private composable: a fixed
 * caption drawn in PosPalette.Steel, SkeletonItems, and EmptyState with false and an empty lambda.
 */
package com.brarolia.pos.reports2

import androidx.compose.b.e.c
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.ui.components.SkeletonList as SkeletonItems
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette

object PriceClassificationPreviews {
  val primaryPreview: @Composable c.() -> Unit = {
    primaryContent()
  }
  val secondaryPreview: @Composable c.() -> Unit = {
    secondaryContent()
  }
  val tertiaryPreview: @Composable c.() -> Unit = {
    tertiaryContent()
  }

  @Composable
  private fun primaryContent() {
    // The caption is a hardcoded Spanish literal rather than a string resource, and fontSize gets
    // whatever the call with 11 returns.
    Text(color = PosPalette.Steel, text = "Clasificación inferida del precio de venta vs el precio base.", fontSize =
        androidx.compose.e.x.v.a(11))
  }

  @Composable
  private fun secondaryContent() {
    SkeletonItems()
  }

  @Composable
  private fun tertiaryContent() {
    EmptyState(false, {
      })
  }
}
