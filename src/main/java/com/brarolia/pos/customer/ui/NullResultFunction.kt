/*
 * A single shared function that ignores its argument and returns null.
 */
package com.brarolia.pos.customer.ui

object NullResultFunction : Function1<Any?, Any?> {

    override fun invoke(it: Any?): Any? {
        return null
    }
}
