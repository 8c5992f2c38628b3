/*
 * Renders one lazy-list row: picks the customer at the index, draws a divider unless it is row 0,
 * and shows CustomerListItem whose click hands that customer to the callback.
 */
package com.brarolia.pos.customer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.shared.api.dto.CustomerDto

class CustomerListItemContent(private val customers: List<CustomerDto>, private val onClick: (CustomerDto) -> Unit) {

    @Composable
    fun invoke(items: LazyItemScope, index: Int) {
        val customer = customers[index]
        // Every row after the first gets a divider above it.
        if (index > 0) {
            HorizontalDivider(color = AppPalette.Border)
        }
        // Keyed on callback and customer, so the action is rebuilt only when either changes.
        val action = remember(onClick, customer) { CustomerSelectAction(onClick, customer) }
        CustomerListItem(dto = customer, onClick = action)
    }
}
