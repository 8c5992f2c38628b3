package com.brarolia.pos.customer.ui

/** Maps a list index to the key of the item at that index. */
class CustomerListKeyLookup(
  private val transform: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Any) -> Any? {
  public override fun invoke(p1: Any): Any? {
    // Any Number is accepted; Long or Double indexes are truncated by toInt.
    val index:Int = (p1 as kotlin.Number).toInt()
    return transform(items[index])
  }
}
