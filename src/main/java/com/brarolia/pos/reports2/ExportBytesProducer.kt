/*
 * Turns an export request into file bytes chosen by its format: toCsvBytes builds CSV, and the
 * ReportExporter builds XLSX and PDF.
 */
package com.brarolia.pos.reports2

import com.brarolia.pos.abc.ExportEffect
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.report.toCsvBytes
import kotlinx.coroutines.CoroutineScope

internal class ExportBytesProducer(
    private val request: ExportEffect,
    private val exporter: ReportExporter,
): suspend (CoroutineScope) -> ByteArray {
    override suspend fun invoke(scope: CoroutineScope): ByteArray {
        // This cast throws ClassCastException for any request that is not Export; the collector
        // builds this producer only for Export.
        val export = request as ExportEffect.Export
        return when (export.format) {
            ExportFormat.CSV -> toCsvBytes(export.report)
            ExportFormat.XLSX -> exporter.toXlsx(export.report)
            ExportFormat.PDF -> exporter.toPdf(export.report)
        }
    }
}
