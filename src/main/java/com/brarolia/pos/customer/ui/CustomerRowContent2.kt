/*
 * Renders one row of a lazy customer list by index. It looks up the customer, marks the row
 * selected when its id equals selectedCustomerId, and passes a remembered click action built from
 * onSelect.
 */
package com.brarolia.pos.customer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brarolia.pos.shared.api.dto.CustomerDto

class CustomerRowContent2(
    private val items: List<CustomerDto>,
    private val selectedCustomerId: String?,
    private val onSelect: (CustomerDto) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, so the count given to the lazy list has to match this
        // list's size.
        val customer = items[index]
        val isSelected = customer.id == selectedCustomerId
        CustomerListItem(
            dto = customer,
            isSelected = isSelected,
            // Rebuilt only when the callback or the customer changes.
            onClick = remember(onSelect, customer) { SelectCustomerAction(onSelect, customer) },
        )
    }
}
