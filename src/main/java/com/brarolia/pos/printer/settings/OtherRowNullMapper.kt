/*
 * Singleton function that ignores its argument and always returns null.
 */
package com.brarolia.pos.printer.settings

object OtherRowNullMapper : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
