/*
 * Collects ExitRequest values from a flow and calls the supplied onDismiss callback for each
 * ExitPos request.
 */
package com.brarolia.pos.cashclose.ui

import com.brarolia.pos.cart.ExitRequest
import kotlinx.coroutines.flow.FlowCollector

private class DismissCollector(
    private val onDismiss: () -> Unit,
) : FlowCollector<ExitRequest> {

    override suspend fun emit(value: ExitRequest) {
        when (value) {
            ExitRequest.ExitPos -> onDismiss()
        }
    }
}
