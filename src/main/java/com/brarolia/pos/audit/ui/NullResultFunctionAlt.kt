package com.brarolia.pos.audit.ui

/**
 * Returns null for every argument, which it never reads.
 */
object NullResultFunctionAlt : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
