package com.brarolia.pos.reports

/**
 * Source for the operations report: separates clean sales, sales that had
 * returns, returns, merma and voided tickets.
 */
interface OperationsReportSource {
    /** Summary totals for the range. */
    fun getSummary(from: String, to: String): OperationsSummary

    /**
     * One page of the operations feed, newest first. [kinds] filters which
     * transaction families are included; the result is already windowed with
     * [limit]/[offset].
     */
    fun listRows(
        from: String,
        to: String,
        kinds: Set<OperationsRowKind>,
        limit: Long,
        offset: Long,
    ): List<OperationRow>
}
