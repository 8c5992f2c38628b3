/*
 * Turns a ready export event into file bytes, with the event's format choosing CSV conversion or
 * the exporter's Excel or PDF output for the same data.
 */
package com.brarolia.pos.reports2

import com.brarolia.pos.abc.ReportViewModel
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.report.toCsvBytes
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.ReportExportLambda(
    request: ReportViewModel.ExportEvent,
    exporter: ReportExporter,
): ByteArray {
    // Any other event subtype makes this cast throw ClassCastException.
    val req = request as ReportViewModel.ExportEvent.ExportReady
    return when (req.format) {
        ExportFormat.CSV  -> toCsvBytes(req.data)
        ExportFormat.XLSX -> exporter.exportExcel(req.data)
        ExportFormat.PDF  -> exporter.exportPdf(req.data)
    }
}
