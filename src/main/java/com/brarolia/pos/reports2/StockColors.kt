/*
 * Holds five fixed stock-state colours as shared constants, created once when the object is first
 * used.
 */
package com.brarolia.pos.reports2

import androidx.compose.ui.graphics.Color

/** Colores fijos de estado de stock. */
internal object StockColors {
  val AccentColor = Color(0xFFD32F2F)
  val WarningColor = Color(0xFFF9A825)
  val DangerColor = Color(0xFFFB8C00)
  val SuccessColor = Color(0xFF1976D2)
  val NeutralColor = Color(0xFF388E3C)
}
