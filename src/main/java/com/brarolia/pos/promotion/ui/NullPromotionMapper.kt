/*
 * Mapper that ignores its argument and always returns null.
 */
package com.brarolia.pos.promotion.ui

internal object NullPromotionMapper : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
