/*
 * Bundles a whole report; CSV export writes columns, rows and totals, one line each.
 */
package com.brarolia.pos.core.report

data class ReportDocument(
    val title: String,
    val period: String? = null,
    val filters: List<String> = emptyList(),
    val kpis: List<Kpi> = emptyList(),
    val columns: List<ReportColumn>,
    val rows: List<List<ReportCell>>,
    val totals: List<ReportCell>? = null,
    val chart: Chart? = null,
    val meta: ReportMeta,
)
