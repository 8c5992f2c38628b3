package com.brarolia.pos.customer.ui

/** Maps a list index to the key of the item at that index. */
class RemovableCustomerListKeyLookup(
  private val transform: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Any) -> Any? {
  public override fun invoke(p1: Any): Any? {
    // The index must be a Number; anything else throws ClassCastException here.
    val index:Int = (p1 as kotlin.Number).toInt()
    return transform(items[index])
  }
}
