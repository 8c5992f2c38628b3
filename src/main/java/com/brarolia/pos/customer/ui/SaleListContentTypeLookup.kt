package com.brarolia.pos.customer.ui

/** Maps a list index to the content type of the item at that index. */
class SaleListContentTypeLookup(
  private val transform: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Any) -> Any? {
  public override fun invoke(p1: Any): Any? {
    // Fractional numbers truncate, so 2.7 becomes index 2; items must match the list.
    val index:Int = (p1 as kotlin.Number).toInt()
    return transform(items[index])
  }
}
