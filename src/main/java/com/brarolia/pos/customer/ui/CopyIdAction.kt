/*
 * Binds one sale to a no-argument click handler that passes the sale's id to onCopy.
 */
package com.brarolia.pos.customer.ui

import com.brarolia.pos.customer.SaleSummary

internal class CopyIdAction(
  private val onCopy: (String) -> Unit,
  private val item: SaleSummary,
) : () -> Unit {
  public override fun invoke() {
    onCopy(item.saleId)
  }
}
