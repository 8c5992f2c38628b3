package com.brarolia.pos.stock.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.SearchBar
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.inventory2.BasketController

// Configures the minimum stock level of one item: its header, the minimum
// quantity field, the zero-means-off note, the sale-without-stock policy and
// the action buttons.
@Composable
private fun ConfigureStockLevel(events: BasketController.MinimumsEvents, viewModel: BasketController) =
  Column(
    modifier = Modifier.fillMaxWidth(),
  ) {
    Text(
      "Configurar stock mínimo",
      color = PosPalette.Ink,
      style = PosTypography.title.copy(fontWeight = FontWeight.SemiBold),
    )
    Spacer(Modifier.height(4.dp))
    // Item label, optional variant label and the current stock with its unit.
    val stockHeader = buildString {
      append(events.variantLabel)
      // The variant segment and its separator appear only when colorSizeLabel is non-null.
      events.colorSizeLabel?.let { append(" · $it") }
      append(" · Stock actual ${MoneyFormatter.formatQuantity(events.quantity)} ${events.unit}")
    }
    Text(stockHeader, color = PosPalette.InkMuted, style = PosTypography.body)
    Spacer(Modifier.height(16.dp))
    Text("Stock mínimo (${events.unit})", color = PosPalette.InkMuted, style = PosTypography.body)
    Spacer(Modifier.height(6.dp))
    // The field shows events.draft as raw text and sends every edit back through the view model;
    // nothing is parsed here. The decimal keyboard only limits the keys offered.
    SearchBar(
      query = events.draft,
      onQueryChange = { viewModel.onSearchQueryChange(it) },
      modifier = Modifier.fillMaxWidth(),
      label = "Cantidad mínima",
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
    Spacer(Modifier.height(6.dp))
    Text(
      "Al llegar a este nivel se activa una alerta. 0 = desactivada.",
      color = PosPalette.InkMuted,
      style = PosTypography.caption,
    )
    Spacer(Modifier.height(16.dp))
    Text("Si se vende sin stock", color = PosPalette.InkMuted, style = PosTypography.body)
    Spacer(Modifier.height(6.dp))
    // The four policy choices scroll sideways so they stay reachable on narrow screens. A choice
    // is marked selected when events.policy equals its value, so a null policy selects "Regla
    // general".
    Row(
      modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // null = inherit the global rule.
      listOf<Pair<String?, String>>(
        null to "Regla general",
        "WARN" to "Advertir",
        "BLOCK" to "Bloquear",
        "NONE" to "Permitir",
      ).forEach { (value, label) ->
        ActionButton(
          label = label,
          selected = events.policy == value,
          onClick = { viewModel.onSearchSubmit(value) },
        )
      }
    }
    Spacer(Modifier.height(20.dp))
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Cancel keeps its natural width, and Save takes all remaining space through weight(1f).
      PosButton("Cancelar", { viewModel.onMinimumCancel() }, style = ButtonStyle.Ghost)
      // Save is disabled while events.saving is true, so repeated taps cannot start another save
      // before the current one finishes.
      PosButton(
        "Guardar",
        { viewModel.onMinimumSave() },
        modifier = Modifier.weight(1f),
        style = ButtonStyle.Primary,
        enabled = !events.saving,
      )
    }
  }
