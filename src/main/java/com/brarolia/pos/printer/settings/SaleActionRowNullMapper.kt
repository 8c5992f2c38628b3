/*
 * Singleton mapper that returns null for every argument it receives.
 */
package com.brarolia.pos.printer.settings

object SaleActionRowNullMapper : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
