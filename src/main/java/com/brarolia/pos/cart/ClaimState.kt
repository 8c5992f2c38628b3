/*
 * Session-claim outcomes: claim in flight, another device holds it, or ready.
 */
package com.brarolia.pos.cart

sealed interface ClaimState {
    /**
     * While set, ClaimController ignores new Claim and MoveHere actions.
     */
    data object Claiming : ClaimState
    data class Conflict(val activeDeviceLabel: String) : ClaimState
    data object Ready : ClaimState
}
