/*
 * Returns mapper's value for the element of items at the given numeric index.
 */
package com.brarolia.pos.promotion.ui

internal class PromotionListMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = mapper(items[(p1 as Number).toInt()])
}
