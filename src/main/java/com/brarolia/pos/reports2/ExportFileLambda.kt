/*
 * Builds an export file's bytes for the requested format: CSV locally via toCsvBytes, XLSX and PDF
 * through the exporter; any exception reaches the caller.
 */
package com.brarolia.pos.reports2

import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.report.toCsvBytes
import com.brarolia.pos.abc.ComparisonReportPresenter.ExportRequest.ExportRequestData

internal class ExportFileLambda(
    private val request: ExportRequestData,
    private val exporter: ReportExporter,
) : () -> ByteArray {
    /**
     * The when has no else branch, so a new ExportFormat entry will not compile until it gets its
     * own branch.
     */
    override operator fun invoke(): ByteArray =
        when (request.format) {
            ExportFormat.CSV -> request.data.toCsvBytes()
            ExportFormat.XLSX -> exporter.exportExcel(request.data)
            ExportFormat.PDF -> exporter.exportPdf(request.data)
        }
}
