/*
 * Holds one reusable composable lambda that renders a fixed warning banner.
 */
package com.brarolia.pos.pricing.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingDown
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.ui.components.MessageBanner
import com.brarolia.pos.core.ui.components.Severity

object LowPriceWarning {
  /**
   * Kept as a value rather than a function so callers can pass it straight into a no-argument
   * slot; its message, trend-down icon and Warning severity are fixed.
   */
  val lowPriceWarningContent: @Composable (() -> Unit) = {
    MessageBanner(
      message = "Precio menor al costo",
      icon = Icons.AutoMirrored.Filled.TrendingDown,
      severity = Severity.Warning
    )
  }
}
