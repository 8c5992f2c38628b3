package com.brarolia.pos.customer.ui

/** Maps a list index to the content type of the item at that index. */
class CustomerListContentTypeLookup(
  private val transform: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Any) -> Any? {
  public override fun invoke(p1: Any): Any? {
    // Negative or past-end indexes throw IndexOutOfBoundsException from items[index].
    val index:Int = (p1 as kotlin.Number).toInt()
    return transform(items[index])
  }
}
