package com.brarolia.pos.stock.ui

// Returns null for every input.
object NullResultFunction : Function1<Any?, Any?> {
    /**
     * The argument is ignored, so null and non-null items both give null.
     */
    override operator fun invoke(item: Any?): Any? {
        return null;
    }
}
