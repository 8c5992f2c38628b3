/*
 * Resolves the customer at the given index and hands CustomerListItem a remembered click that
 * selects it, plus a trailing slot built from CustomerActionsSheetContent with the shared state or
 * left empty.
 */
package com.brarolia.pos.customer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.shared.api.dto.CustomerDto

/** Lazy list item that shows one customer, with trailing actions only when editable. */
class CustomerRowContent(
    private val items: List<CustomerDto>,
    private val onSelect: (CustomerDto) -> Unit,
    private val editable: Boolean,
    private val scope: MutableState<CustomerDto?>,
) {
  @Composable
  public fun invoke(
    p1: LazyItemScope,
    p2: Int,
  ) {
    val dto:CustomerDto = items[p2]
    // Remembered per callback and customer so the same lambda survives recomposition until one of
    // them changes.
    val onClick:()->Unit = remember(onSelect, dto) { { onSelect(dto) } }
    val onActions:@Composable ()->Unit = if (editable) {
      { CustomerActionsSheetContent(dto, scope)() }
    } else {
      {}
    }

    CustomerListItem(dto, onClick, trailingContent = onActions)
  }
}
