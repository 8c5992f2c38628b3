package com.brarolia.pos.customer.ui

/** Default content type for list items: none. */
object NoOpMapper : (Any) -> Any? {
    /**
     * Takes only non-null input, unlike NullableNoOpMapper; the result is always null.
     */
    public override fun invoke(p1: Any): Any? {
        return null
    }
}
