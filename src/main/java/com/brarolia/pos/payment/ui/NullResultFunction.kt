/*
 * Single shared function that ignores its argument and returns null.
 */
package com.brarolia.pos.payment.ui

object NullResultFunction : (Any?) -> Any? {

    override fun invoke(ignored: Any?): Any? = null
}
