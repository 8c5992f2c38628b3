/*
 * Looks up the element of items at the numeric position and returns mapper's result for it.
 */
package com.brarolia.pos.promotion.ui

internal class PromotionIndexMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = mapper(items[(p1 as Number).toInt()])
}
