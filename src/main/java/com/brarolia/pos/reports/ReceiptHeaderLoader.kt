/*
 * Builds report header metadata: business name, optional RFC, optional logo bytes and a local-time
 * stamp, each read from settings.loadLogoFile with a fallback. Only the logo step is guarded; its
 * failures are logged and leave the logo null, while other failures propagate.
 */
package com.brarolia.pos.reports

import com.brarolia.pos.core.files.LogoRepository
import com.brarolia.pos.core.logging.DelegatingLogger
import com.brarolia.pos.core.report.MetaProvider
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.printer.service.PrinterService
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class ReceiptHeaderLoader(
    private val settings: PrinterService,
    private val logoFileReader: LogoRepository
) : MetaProvider {

    override suspend fun loadMeta(): ReportMeta {
        val businessName = settings.loadLogoFile("ticket_business_name", "Mi Negocio")
        // Blank values become null rather than an empty string.
        val rfc = settings.loadLogoFile("ticket_rfc", "").takeIf { it.isNotBlank() }

        val logoPng: ByteArray? = try {
            // toBoolean is true only for "true" in any letter case, so any other stored value
            // disables the logo.
            val enabled = settings.loadLogoFile("ticket_logo_enabled", "false").toBoolean()
            val file = settings.loadLogoFile("ticket_logo_file", "")
            if (enabled && file.isNotBlank()) logoFileReader.loadLogo(file) else null
        } catch (t: Throwable) {
            DelegatingLogger.logMessage("No se pudo cargar el logo para el reporte: ${t.message}")
            null
        }

        val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        fun Int.two() = toString().padStart(2, '0')
        // Two-digit padding, so 5 becomes 05; the year is left unpadded.
        val generatedAt = "${now.dayOfMonth.two()}/${now.monthNumber.two()}/${now.year} " +
            "${now.hour.two()}:${now.minute.two()}"

        return ReportMeta(
            businessName = businessName,
            rfc = rfc,
            generatedAt = generatedAt,
            logoPngBytes = logoPng
        )
    }
}
