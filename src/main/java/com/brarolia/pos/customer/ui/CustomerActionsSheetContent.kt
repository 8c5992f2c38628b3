/*
 * Shows a vertical-dots icon button for one customer. Tapping it passes the shared selectedState
 * and this customer to updateSelectedCustomer, so the selection state comes from outside each row.
 */
package com.brarolia.pos.customer.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.shared.api.dto.CustomerDto

internal class CustomerActionsSheetContent(
    private val customer: CustomerDto,
    private val selectedState: MutableState<CustomerDto?>,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = { updateSelectedCustomer(selectedState, customer) },
        ) {
            Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = "Más acciones de ${customer.name}",
                tint = PosPalette.Steel,
            )
        }
    }
}
