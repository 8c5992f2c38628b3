/*
 * Turns an export job into file bytes by branching on its format: CSV is encoded locally, while
 * Excel and PDF are produced by the exporter.
 */
package com.brarolia.pos.reports2

import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.report.toCsvBytes
import kotlinx.coroutines.CoroutineScope

/** Genera los bytes del archivo en el formato pedido. */
internal class ExportBytesTask(
    private val request: ExportJob,
    private val exporter: ReportExporter,
) : suspend (CoroutineScope) -> ByteArray {
    /**
     * The scope parameter lets this task match the block type that withContext expects.
     */
    override suspend fun invoke(scope: CoroutineScope): ByteArray = when (request.format) {
        ExportFormat.CSV -> request.doc.toCsvBytes()
        ExportFormat.XLSX -> exporter.exportExcel(request.doc)
        ExportFormat.PDF -> exporter.exportPdf(request.doc)
    }
}
