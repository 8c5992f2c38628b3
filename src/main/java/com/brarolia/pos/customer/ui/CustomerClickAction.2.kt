package com.brarolia.pos.customer.ui

import com.brarolia.pos.shared.api.dto.CustomerDto

/**
 * Binds one customer to the callback, passing that same customer on every invocation.
 */
internal class CustomerClickAction(
    private val onClick: (CustomerDto) -> Unit,
    private val customer: CustomerDto,
) : () -> Unit {
    override fun invoke() {
        onClick(customer)
    }
}
