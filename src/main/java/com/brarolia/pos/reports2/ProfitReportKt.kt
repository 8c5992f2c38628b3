package com.brarolia.pos.reports2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.EnaroPalette as DeltaColors
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.reports.ProductProfitRow as ProductProfit
import com.brarolia.pos.abc.CostViewModel
import com.brarolia.pos.abc.CostViewModel.CostUiState

// Aviso de productos vendidos sin costo registrado: su ganancia se reporta
// como 100%, lo que infla la utilidad respecto a la realidad. Se listan
// (máx. tres, y el resto) indicando qué registrarles una compra.
@Composable
internal fun showNoCostProducts(list: List<ProductProfit>) {
    // With no products, nothing is drawn, not even an empty warning row.
    if (list.isEmpty()) return
    val listed = list.take(3).joinToString(", ") { labelOf(it) }
    // Count of products beyond the first three, never negative. For example, 5 products list three
    // and add " y 2 más"; 2 products give 0, so no suffix is shown.
    val remaining = list.size - minOf(list.size, 3)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(DeltaColors.warningColor.copy(alpha = 0.12f))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(text = "⚠", fontSize = 14.sp, color = DeltaColors.warningColor)
        Column {
            // Exactly one product uses the singular sentence; any other count uses the plural
            // form.
            Text(
                text = if (list.size == 1) "1 producto se vendió sin costo registrado"
                else "${list.size} productos se vendieron sin costo registrado",
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                color = AppPalette.carbon
            )
            Text(
                text = listed + (if (remaining > 0) " y $remaining más" else "") +
                    ". Aparecen con 100% de ganancia, así que tu utilidad real es menor. " +
                    "Regístrales una compra con su costo para corregirlo.",
                fontSize = 12.sp,
                color = AppPalette.steel
            )
        }
    }
}

// Elige el diseño del panel según el tamaño de la ventana.
@Composable
internal fun showCostPanel(state: CostUiState, viewModel: CostViewModel, expanded: Boolean, modifier: Modifier = Modifier) {
    val size = LocalWindowSizeClass.current
    // Compact windows get renderCostPanel, and all others get renderProfitContent; both take
    // `expanded` (the exporter's isEnabled at the caller) as their export flag.
    if (size.isCompact) {
        renderCostPanel(state = state, viewModel = viewModel, isExporting = expanded, modifier = modifier)
    } else {
        renderProfitContent(state = state, viewModel = viewModel, expanded = expanded, modifier = modifier)
    }
}


/** Labels each product by its name. */
private fun labelOf(p: ProductProfit): String = p.productName
