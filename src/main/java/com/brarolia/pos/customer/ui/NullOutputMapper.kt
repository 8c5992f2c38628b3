package com.brarolia.pos.customer.ui

/** Default content type for list items: none. */
object NullOutputMapper : (Any) -> Any? {
    /**
     * Ignores its non-null argument and always yields null as the type.
     */
    public override fun invoke(p1: Any): Any? {
        return null
    }
}
