package com.brarolia.pos.pricing.editor

import androidx.compose.c.a.a.a.i
import androidx.compose.c.a.a_2
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.ui.components.MessageBanner
import com.brarolia.pos.core.ui.components.Severity

object LowPriceWarning {
  /**
   * Renders a fixed warning banner; callers decide when the price is below cost.
   */
  val lowPriceWarningContent: @Composable (() -> Unit) = {
    MessageBanner(
      message = "Precio menor al costo",
      icon = i.a(a_2.a.a_3),
      severity = Severity.Warning
    )
  }
}
