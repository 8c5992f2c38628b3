package com.brarolia.pos.reports2

import androidx.compose.d.ar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.feature.reports.model.ProductProfit
import com.brarolia.pos.abc.CostViewModel
import com.brarolia.pos.abc.CostViewModel.CostEvent
import com.brarolia.pos.abc.CostViewModel.CostUiState
import com.brarolia.pos.abc.CostViewModel.ProfitSection

@Composable
private fun ColumnScope.SectionToggle(
    items: List<ProductProfit>,
    state: CostUiState,
    viewModel: CostViewModel,
    summaryFlag: ar<Boolean>
) {
    SummaryHeader(items.size, { showSummaryFlag(summaryFlag) }, items)
    // Labels follow enum declaration order, so position in options equals ordinal and
    // selectedIndex lines up with the highlighted option.
    val options = ProfitSection.entries.map { it.label() }
    FilterBar(
        options = options,
        selectedIndex = state.selectedSection.ordinal,
        onSelected = { index -> onSectionSelected(viewModel, index) }
    )
}

@Composable
private fun RowScope.ToggleRowUpdate(state: CostUiState, viewModel: CostViewModel, showSheet: Boolean) {
    // The last argument is the negation of isLoading, so it is true only while no load is running.
    FormatSelector(
        state.selectedSection.exportFormat,
        showSheet,
        { format -> onRowSelected(viewModel, format) },
        !state.isLoading
    )
}

@Composable
private fun androidx.compose.b.e.c.renderButtonRow(enabled: Boolean, onRefresh: () -> Unit) {
    RefreshButton(enabled, onRefresh)
}

private fun dispatchReset2(viewModel: CostViewModel) {
    viewModel.onEvent(CostEvent.ClearFilters)
}

private fun dispatchStartDate(viewModel: CostViewModel, value: String) {
    viewModel.onEvent(CostEvent.UpdateStartDate(value))
}

private fun dispatchEndDate(viewModel: CostViewModel, value: String) {
    viewModel.onEvent(CostEvent.UpdateEndDate(value))
}

private fun dispatchProductFilter(viewModel: CostViewModel, value: String) {
    viewModel.onEvent(CostEvent.UpdateProductFilter(value))
}

private fun dispatchExcludeEstimated(viewModel: CostViewModel, excludeEstimated: Boolean) {
    viewModel.onEvent(CostEvent.ToggleExcludeEstimated(excludeEstimated))
}

@Composable
private fun renderFilterButtons(viewModel: CostViewModel, onApply: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Clear dispatches ClearFilters straight away, while Apply runs the caller's onApply.
        // Weights split the width 1:2 after the 10dp gap; a 310dp row gives 100dp and 200dp.
        PosButton(
            label = "Limpiar",
            onClick = { dispatchReset2(viewModel) },
            modifier = Modifier.weight(1f),
            style = ButtonStyle.Secondary
        )
        PosButton(
            label = "Aplicar filtros",
            onClick = onApply,
            modifier = Modifier.weight(2f),
            style = ButtonStyle.Primary
        )
    }
}

// Scrollable filter form: date range, product search and the estimated-items toggle.
@Composable
private fun ColumnScope.renderFilterFields(state: CostUiState, viewModel: CostViewModel) {
    // weight(1f) fills the height the parent column has left, so the scroll area is bounded and
    // the form scrolls instead of pushing later siblings off-screen. Padding comes after
    // verticalScroll, so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Controlled fields: the text shown is always the state value, and every keystroke is
            // sent as an event. Dates stay raw strings and are not parsed here.
            PosTextField(
                value = state.startDate,
                onValueChange = { dispatchStartDate(viewModel, it) },
                modifier = Modifier.weight(1f),
                placeholder = "Desde"
            )
            PosTextField(
                value = state.endDate,
                onValueChange = { dispatchEndDate(viewModel, it) },
                modifier = Modifier.weight(1f),
                placeholder = "Hasta"
            )
        }
        PosTextField(
            value = state.productFilter,
            onValueChange = { dispatchProductFilter(viewModel, it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "Producto"
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checked state comes from the view model, so the box changes only after the event
            // updates state.
            Checkbox(
                checked = state.excludeEstimated,
                onCheckedChange = { dispatchExcludeEstimated(viewModel, it) }
            )
            Text(
                "Excluir estimados",
                color = PosColors.textSecondary,
                fontSize = 13.sp
            )
        }
    }
}
