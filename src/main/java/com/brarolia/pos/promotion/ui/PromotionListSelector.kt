/*
 * Converts its Number argument to an Int index into items and returns mapper applied to that
 * element.
 */
package com.brarolia.pos.promotion.ui

internal class PromotionListSelector(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = mapper(items[(p1 as Number).toInt()])
}
