/*
 * Binds one customer to a delete callback as a no-argument click handler.
 */
package com.brarolia.pos.customer.ui

import com.brarolia.pos.shared.api.dto.CustomerDto

internal class DeleteCustomerAction(
  private val onDelete: (CustomerDto) -> Unit,
  private val customer: CustomerDto,
) : () -> Unit {
  public override fun invoke() {
    onDelete(customer)
  }
}
