package com.brarolia.pos.customer.ui

/** Default content type for list items: none. */
object NullableNoOpMapper : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item, null included, maps to null.
     */
    public override fun invoke(p1: Any?): Any? {
        return null
    }
}
