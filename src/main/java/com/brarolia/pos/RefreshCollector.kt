/*
 * Calls release on the claim controller for every Unit emission, which carries no data.
 */
package com.brarolia.pos

import com.brarolia.pos.cart.ClaimController
import kotlinx.coroutines.flow.FlowCollector

internal class RefreshCollector(
    private val refresher: ClaimController,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        refresher.release()
    }
}
