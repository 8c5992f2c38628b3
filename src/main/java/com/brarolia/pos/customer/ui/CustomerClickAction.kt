/*
 * Binds one customer to a selection callback as a no-argument function calling it.
 */
package com.brarolia.pos.customer.ui

import com.brarolia.pos.shared.api.dto.CustomerDto

internal class CustomerClickAction(private val onSelect: (CustomerDto) -> Unit, private val customer: CustomerDto) : Function0<Unit> {

    override fun invoke() {
        onSelect.invoke(customer)
    }
}
