/*
 * Casts the argument to Number, uses it to index items and applies mapper to that element.
 */
package com.brarolia.pos.promotion.ui

internal class PromotionIndexSelector(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = mapper(items[(p1 as Number).toInt()])
}
