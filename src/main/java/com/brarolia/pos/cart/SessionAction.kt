/*
 * Choices offered when a device session has to be claimed or moved.
 */
package com.brarolia.pos.cart

sealed interface SessionAction {
    data class Claim(val online: Boolean, val cloudSync: Boolean) : SessionAction
    data object MoveHere : SessionAction
    data object Cancel : SessionAction
}
