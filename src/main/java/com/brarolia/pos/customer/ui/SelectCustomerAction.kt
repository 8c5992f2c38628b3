/*
 * Binds one customer to a select callback as a no-argument click handler.
 */
package com.brarolia.pos.customer.ui

import com.brarolia.pos.shared.api.dto.CustomerDto

internal class SelectCustomerAction(
  private val onSelect: (CustomerDto) -> Unit,
  private val customer: CustomerDto,
) : () -> Unit {
  public override fun invoke() {
    onSelect(customer)
  }
}
