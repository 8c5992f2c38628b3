/*
 * Function object that returns null for every item, whatever is passed.
 */
package com.brarolia.pos.reports2

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
