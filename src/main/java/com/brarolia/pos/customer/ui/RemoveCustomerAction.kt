/*
 * Binds one customer to a remove callback as a no-argument click handler.
 */
package com.brarolia.pos.customer.ui

import com.brarolia.pos.shared.api.dto.CustomerDto

internal class RemoveCustomerAction(
  private val onRemove: (CustomerDto) -> Unit,
  private val customer: CustomerDto,
) : () -> Unit {
  public override fun invoke() {
    onRemove(customer)
  }
}
