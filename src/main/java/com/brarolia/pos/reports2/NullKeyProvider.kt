/*
 * Function object that ignores its argument and always returns null.
 */
package com.brarolia.pos.reports2

object NullKeyProvider : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
