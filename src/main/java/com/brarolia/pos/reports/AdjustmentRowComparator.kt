/*
 * Orders enriched report rows newest first by comparing dateTime strings in reverse.
 */
package com.brarolia.pos.reports

import kotlin.comparisons.compareValues

internal class AdjustmentRowComparator : Comparator<AdjustmentReportRepository.Enriched> {
  override fun compare(a: AdjustmentReportRepository.Enriched, b: AdjustmentReportRepository.Enriched): Int =
      compareValues(b.row.dateTime, a.row.dateTime)
}
