package com.brarolia.pos.customer.ui

/** Maps a list index to the content type of the item at that index. */
class RemovableCustomerListContentTypeLookup(
  private val transform: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Any) -> Any? {
  public override fun invoke(p1: Any): Any? {
    // Whatever transform returns, null included, becomes the content type unchanged.
    val index:Int = (p1 as kotlin.Number).toInt()
    return transform(items[index])
  }
}
