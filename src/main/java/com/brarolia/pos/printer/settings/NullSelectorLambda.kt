/*
 * Function of one argument that ignores its input and always returns null.
 */
package com.brarolia.pos.printer.settings

public object NullSelectorLambda : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
