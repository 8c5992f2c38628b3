package com.brarolia.pos.abc

import androidx.lifecycle.ViewModel
import com.brarolia.pos.core.report.Chart
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportCell
import com.brarolia.pos.core.report.ReportDocument
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.reports.PeriodComparisonResult

class ComparisonReportPresenter : ViewModel() {

    /**
     * Turns an already computed comparison into a document. Only the metadata is loaded here.
     */
    private suspend fun comparePeriods(
        data: PeriodComparisonResult,
        current: ComparisonState,
        format: ExportFormat,
    ) {
        // If the metadata cannot be loaded, the export still goes ahead with an empty ReportMeta.
        val meta = runCatching { metaProvider.loadMeta() }.getOrDefault(ReportMeta("", null, "", null))
        val a = data.totalsA
        val b = data.totalsB
        // The chart shows the ten rows with the highest period B value
        val chartRows = data.rows.sortedByDescending { it.valueBCents }.take(10)
        val groupTitle = if (current.isByProduct) "Por producto" else "Por categoría"
        // Each KPI shows period B's formatted value and gets both raw A and B values. Every row
        // holds concept, A, B, difference and percent change. The chart is null when there are no
        // rows.
        val document = ReportDocument(
            title = "Comparativo de periodos · $groupTitle",
            period = "A: ${current.periodAStart} a ${current.periodAEnd}  ·  B: ${current.periodBStart} a ${current.periodBEnd}",
            kpis = listOf(
                kpi("Ventas", MoneyFormatter.formatMoney(b.revenueCents), a.revenueCents, b.revenueCents),
                kpi("# ventas", b.salesCount.toString(), a.salesCount, b.salesCount),
                kpi("Ticket promedio", MoneyFormatter.formatMoney(b.averageRevenueCents), a.averageRevenueCents, b.averageRevenueCents),
                kpi("Unidades", MoneyFormatter.formatQuantity(b.units), a.units, b.units),
            ),
            columns = defaultColumns(),
            rows = data.rows.map { row ->
                listOf(
                    ReportCell.Factory.text(row.concept),
                    ReportCell.Factory.moneyCents(row.valueACents),
                    ReportCell.Factory.moneyCents(row.valueBCents),
                    ReportCell.Factory.moneyCents(row.differenceCents),
                    ReportCell.Factory.percent(row.changePercent),
                )
            },
            chart = if (chartRows.isNotEmpty()) Chart.Bars(
                title = "Ingreso periodo B",
                labels = chartRows.map { it.concept },
                values = chartRows.map { it.valueBCents.toDouble() },
                horizontal = true,
                moneyCents = true,
            ) else null,
            meta = meta,
        )

        val extension = when (format) {
            ExportFormat.PDF -> "pdf"
            ExportFormat.XLSX -> "xlsx"
            ExportFormat.CSV -> "csv"
        }
        // The file name carries only period B's dates, e.g. comparativo_<B start>_<B end>.xlsx.
        effects.trySend(ExportRequest.Document(
            format = format,
            document = document,
            fileName = "comparativo_${current.periodBStart}_${current.periodBEnd}.$extension",
        ))
    }
}
