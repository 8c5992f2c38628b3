package com.brarolia.pos.reports

/**
 * Payment-method totals for one range, optionally paired with a comparison range.
 */
interface PaymentSummarySource {
  /**
   * Fetches the payment-method breakdown for [from]..[to] and, when [withComparison], for
   * [compareFrom]..[compareTo] as the comparison.
   */
  fun fetchPaymentSummary(
      from: String,
      to: String,
      compareFrom: String,
      compareTo: String,
      withComparison: Boolean,
  ): PeriodComparisonResult
}
