/*
 * Requests the cart screen can raise to leave the point of sale.
 */
package com.brarolia.pos.cart

sealed interface ExitRequest {
    data object ExitPos : ExitRequest
}
