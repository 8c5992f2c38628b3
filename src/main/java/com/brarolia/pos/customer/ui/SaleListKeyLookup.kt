package com.brarolia.pos.customer.ui

/** Maps a list index to the key of the item at that index. */
class SaleListKeyLookup(
  private val transform: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Any) -> Any? {
  public override fun invoke(p1: Any): Any? {
    // The index arrives as Any; a non-Number throws, and an out-of-range index throws.
    val index:Int = (p1 as kotlin.Number).toInt()
    return transform(items[index])
  }
}
