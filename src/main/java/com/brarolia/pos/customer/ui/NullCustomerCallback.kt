/*
 * A shared function object that ignores its argument and returns null for every input.
 */
package com.brarolia.pos.customer.ui

object NullCustomerCallback : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
