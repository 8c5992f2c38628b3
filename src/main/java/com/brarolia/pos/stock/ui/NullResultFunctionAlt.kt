package com.brarolia.pos.stock.ui

// Returns null for every input.
object NullResultFunctionAlt : Function1<Any?, Any?> {
    /**
     * Any item, including null, yields null; the argument is never read.
     */
    override operator fun invoke(item: Any?): Any? {
        return null;
    }
}
