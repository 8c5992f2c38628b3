/*
 * Single shared instance that maps any argument, including null, to null.
 */
package com.brarolia.pos.printer.settings

object VoidedSaleRowNullMapper : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
