/*
 * Renders the customer at a lazy-list index as a row whose select, edit and delete handlers are
 * bound to that customer, then draws a divider.
 */
package com.brarolia.pos.customer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brarolia.pos.shared.api.dto.CustomerDto

/** Lazy list item that shows one customer row with select, edit and delete actions. */
class CustomerActionsContent(
  private val customers: List<CustomerDto>,
  private val enabled: Boolean,
  private val onSelect: (CustomerDto) -> Unit,
  private val onEdit: (CustomerDto) -> Unit,
  private val onDelete: (CustomerDto) -> Unit,
) {
  @Composable
  public fun invoke(
    p1: LazyItemScope,
    p2: Int,
  ) {
    // The index comes from the lazy list, so an index outside customers throws.
    val dto:CustomerDto = customers[p2]
    // Keying remember on both the callback and the customer keeps one handler instance across
    // recompositions until either of them changes.
    val onSelectAction:()->Unit = remember(onSelect, dto) { SelectCustomerAction(onSelect, dto) }
    val onEditAction:()->Unit = remember(onEdit, dto) { EditCustomerAction(onEdit, dto) }
    val onDeleteAction:()->Unit = remember(onDelete, dto) { DeleteCustomerAction(onDelete, dto) }

    CustomerRow(dto, enabled, onSelectAction, onEditAction, onDeleteAction)
    HorizontalDivider()
  }
}
