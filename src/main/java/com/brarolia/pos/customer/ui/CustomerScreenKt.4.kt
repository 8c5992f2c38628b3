package com.brarolia.pos.customer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.TextStyles as EnaroTypography
import com.brarolia.pos.customer.model.CustomerViewModel
import com.brarolia.pos.shared.api.dto.CustomerDto

// Customer list column and detail panel. Uses these members declared elsewhere:
// CustomerNamedListSection(state: CustomerViewModel.State, canAdd: Boolean, selectedId: String?, onQueryChange: (String) -> Unit, onCustomerClick: (CustomerDto) -> Unit) in this file
// CustomerDetailContent(detail: CustomerViewModel.DetailState?, canAdd: Boolean, onBackClick: () -> Unit, onSaveClick: () -> Unit, onNotesChanged: (String) -> Unit) in this package
@Composable
private fun CustomerListContent(
    state: CustomerViewModel.State,
    canAdd: Boolean,
    onQueryChange: (String) -> Unit,
    onAddClick: () -> Unit,
    onCustomerClick: (CustomerDto) -> Unit,
    onBackClick: () -> Unit,
    onSaveClick: () -> Unit,
    onNotesChanged: (String) -> Unit,
) {
    // Highlighted row follows the open detail, not a separate selection; with no detail open this
    // is null and no row is marked.
    val selectedId = state.detail?.customer?.id

    Column(modifier = Modifier.fillMaxSize()) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) takes the spare width so the add button sits at the right edge.
            Text(
                text = "Clientes",
                style = EnaroTypography.HeadlineTextStyle.copy(
                    color = EnaroPalette.Carbon,
                    fontWeight = FontWeight.SemiBold,
                ),
                modifier = Modifier.weight(1f),
            )
            // The same canAdd flag also goes to the list and detail panels, so all three agree on
            // whether adding is allowed.
            if (canAdd) {
                PosButton(
                    text = "+ Nuevo cliente",
                    onClick = onAddClick,
                    style = ButtonStyle.Primary,
                )
            }
        }
        Divider(color = EnaroPalette.Border)

        // weight(1f) gives this row all height left under the 64dp header and the divider, so both
        // panels fill the rest of the screen.
        Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Customer list column
            Box(modifier = Modifier.width(340.dp).fillMaxHeight()) {
                // The list keeps a fixed 340dp width; only the detail panel grows with the screen.
                CustomerNamedListSection(
                    state = state,
                    canAdd = canAdd,
                    selectedId = selectedId,
                    onCustomerClick = onCustomerClick,
                    onQueryChange = onQueryChange,
                )
            }

            // Vertical separator
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(EnaroPalette.Border),
            )

            // Detail panel
            Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // state.detail is passed even when null, since CustomerDetailContent accepts a
                // nullable DetailState.
                CustomerDetailContent(
                    detail = state.detail,
                    canAdd = canAdd,
                    onBackClick = onBackClick,
                    onSaveClick = onSaveClick,
                    onNotesChanged = onNotesChanged,
                )
            }
        }
    }
}
