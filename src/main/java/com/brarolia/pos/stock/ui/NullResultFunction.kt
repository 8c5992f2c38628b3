package com.brarolia.pos.stock.ui

/** Función que siempre retorna null. */
object NullResultFunction : (Any?) -> Any? {
    /**
     * Ignores its argument, null included, and returns null for every input.
     */
    override fun invoke(p1: Any?) = null
}
