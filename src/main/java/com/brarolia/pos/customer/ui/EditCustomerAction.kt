/*
 * Binds one customer to an edit callback as a no-argument click handler.
 */
package com.brarolia.pos.customer.ui

import com.brarolia.pos.shared.api.dto.CustomerDto

internal class EditCustomerAction(
  private val onEdit: (CustomerDto) -> Unit,
  private val customer: CustomerDto,
) : () -> Unit {
  public override fun invoke() {
    onEdit(customer)
  }
}
