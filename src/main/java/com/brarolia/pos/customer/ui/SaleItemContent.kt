/*
 * Renders the sale at a lazy-list index as a row of folio, date, total, an optional return chip
 * and a button, then a divider. The button runs a handler that passes the sale's id to onAction.
 * The handler is remembered per callback and sale, so recomposition reuses it.
 */
package com.brarolia.pos.customer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.customer.SaleSummary

/** Lazy list item that shows one sale of the customer's history. */
class SaleItemContent(
  private val sales: List<SaleSummary>,
  private val onAction: (String) -> Unit,
) {
  @Composable
  public fun invoke(
    p1: LazyItemScope,
    p2: Int,
  ) {
    val sale:SaleSummary = sales[p2]
    // The key includes the sale, so a different sale shown at the same index gets a fresh handler.
    val onView:()->Unit = remember(onAction, sale) { CopyIdAction(onAction, sale) }

    Row(
      Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(sale.folio, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
      Text(formatDate(sale.createdAt), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
      Text(formatCents(sale.totalCents), Modifier.weight(1f), fontWeight = FontWeight.Bold)
      // The Box keeps its equal share of width even when there is no chip, so the four weighted
      // columns line up across rows. The unweighted button is measured first and takes its own
      // width.
      Box(Modifier.weight(1f)) {
        if (sale.hasReturn) {
          StatusChip("Con devolución", StatusTone.Info)
        }
      }

      PosButton("Ver / Reimprimir", onView, style = ButtonStyle.Ghost)
    }
    HorizontalDivider()
  }
}
