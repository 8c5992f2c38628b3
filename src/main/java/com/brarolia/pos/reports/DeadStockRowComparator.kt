/*
 * Orders dead-stock rows by immobilized value, highest first, and treats equal values as ties.
 */
package com.brarolia.pos.reports

class DeadStockRowComparator : Comparator<DeadStockRow> {
    override fun compare(a: DeadStockRow, b: DeadStockRow): Int =
        compareValues(b.immobilizedValueCents, a.immobilizedValueCents)
}
