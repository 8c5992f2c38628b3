package com.brarolia.pos.core.report

import com.b.a.F
import com.b.a.H
import com.b.a.c.aD
import com.b.a.c.aT
import com.b.a.c.aX
import com.b.a.c.aw
import com.b.a.c.az
import com.b.a.n
import com.brarolia.pos.core.chart.ChartRenderer
import org.a.c.h.c.G
import org.a.c.h.c.q
import org.a.c.h.c.y
import org.a.c.k.b.W
import java.awt.Color
import java.io.ByteArrayOutputStream

/**
 * Renderiza un [ReportDocument] a Excel (.xlsx) y a PDF.
 */
class ReportExporter {

    val isEnabled: Boolean = true

    // ═════════════════════════════ EXCEL (.xlsx) ══════════════════════════════

    fun exportExcel(document: ReportDocument): ByteArray {
        val wb = W()
        try {
            // Excel sheet names may not contain []:*?/\ or exceed 31 characters, so those
            // characters become spaces and the result is cut to 31. For example, "Ventas 1/2"
            // becomes "Ventas 1 2". A title that ends up blank falls back to "Reporte".
            val safeName = document.title
                .map { if (it in "[]:*?/\\") ' ' else it }
                .joinToString("").trim().take(31)
            val sheet = wb.b(safeName.ifBlank { "Reporte" })

            val headerStyle = wb.h().apply {
                a(wb.j())
                a(y.c.d)
                a(q.b)
                a(G.a)
            }
            val moneyStyle = wb.i().a("\"\$\"#,##0.00")
            val percentStyle = wb.i().a("0.0\"%\"")
            val numberStyle = wb.i().a("#,##0.###")

            // Fila de encabezados
            val headerRow = sheet.b(0)
            document.columns.forEachIndexed { i, col ->
                headerRow.b(i).apply {
                    a(col.name)
                    a(headerStyle)
                }
            }
            sheet.a(0, 1, 0, 1) // primera fila congelada

            // Filas de datos
            val rowStyles = document.columns.map { col ->
                createCell(wb, moneyStyle, percentStyle, numberStyle, col.type, bold = false, top = false)
            }
            val totalStyles = document.columns.map { col ->
                createCell(wb, moneyStyle, percentStyle, numberStyle, col.type, bold = true, top = true)
            }

            // Row 0 holds the headers, so data row r goes to sheet row r + 1. Each row may have at
            // most as many cells as there are columns, because rowStyles[c] is indexed by column.
            document.rows.forEachIndexed { r, cells ->
                val row = sheet.b(r + 1)
                cells.forEachIndexed { c, cell ->
                    writeCell(row.b(c), cell, rowStyles[c])
                }
            }

            // Fila de totales
            var rowIdx = document.rows.size
            document.totals?.let { totals ->
                val row = sheet.b(rowIdx + 1)
                // totalStyles is indexed by column too, so totals must not have more cells than
                // there are columns.
                totals.forEachIndexed { c, cell ->
                    writeCell(row.b(c), cell, totalStyles[c])
                }
                rowIdx++
            }

            // Filtro automático
            if (document.columns.isNotEmpty()) {
                // maxOf keeps the range at least rows 0..1 when there are no data rows and no
                // totals.
                sheet.a(org.a.c.h.d.c(0, maxOf(rowIdx, 1), 0, document.columns.size - 1))
                for (i in document.columns.indices) sheet.a(i, false)
            }

            // Hoja "Información"
            val info = wb.b("Información")
            val infoHeader = wb.h().apply { a(wb.j()) }
            // List order is row order on the info sheet. RFC is only listed when present and not
            // blank. The last row deliberately has an empty label.
            val meta = buildList {
                add("Negocio" to document.meta.businessName)
                document.meta.rfc?.takeIf { it.isNotBlank() }?.let { add("RFC" to it) }
                add("Reporte" to document.title)
                document.period?.let { add("Periodo" to it) }
                if (document.filters.isNotEmpty()) add("Filtros" to document.filters.joinToString(" · "))
                add("Generado" to document.meta.generatedAt)
                add("" to "Generado por ENARO")
            }
            meta.forEachIndexed { i, (label, value) ->
                val row = info.b(i)
                row.b(0).apply { a(label); a(infoHeader) }
                row.b(1).a(value)
            }
            info.a(0, 4000)
            info.a(1, 12000)

            val out = ByteArrayOutputStream()
            wb.a(out)
            return out.toByteArray()
        } finally {
            wb.close()
        }
    }

    private fun createCell(
        wb: W, money: Short, pct: Short, number: Short,
        type: ColumnType, bold: Boolean, top: Boolean
    ): org.a.c.k.b.i {
        val style = wb.h()
        if (bold) style.a(wb.j())
        if (top) style.a(org.a.c.h.c.a.b)
        return style
    }

    private fun writeCell(c: org.a.c.h.c.c, cell: ReportCell, style: org.a.c.k.b.i) {
        when (cell.type) {
            // Amounts arrive in cents and are written as currency units, so 12345 becomes 123.45.
            ColumnType.MONEY_CENTS -> c.a(cell.number / 100.0)
            ColumnType.PERCENT, ColumnType.NUMBER -> c.a(cell.number)
            ColumnType.DATE -> c.a(cell.text)
            ColumnType.TEXT -> c.a(cell.text)
        }
        c.a(style)
    }

    // ═════════════════════════════ PDF ════════════════════════════════════════

    fun exportPdf(document: ReportDocument): ByteArray {
        val pageSize = F.a
        val margin = 36f
        val doc = com.b.a.i(pageSize, margin, margin, margin, 42f)
        val baos = ByteArrayOutputStream()
        val writer = aX.a(doc, baos)
        writer.a(PageFooter(document.meta))
        doc.a()

        // ── Cabecera con logo + título ──
        val header = az(2).apply {
            b(100f)
            a(floatArrayOf(3f, 1.4f))
        }
        val leftCell = az(1).apply { b(100f) }
        val logoBytes = document.meta.logoPngBytes
        if (logoBytes != null) {
            // A logo that can't be decoded is skipped instead of failing the whole export.
            val img = runCatching { com.b.a.r.a(logoBytes) }.getOrNull()
            if (img != null) {
                img.b(120f, 42f)
                leftCell.a(aw(img, false).apply { r(4f) }.alignLeft())
            }
        }
        leftCell.a(paragraph(document.meta.businessName, textStyle(11f, bold = true)))
        leftCell.a(paragraph(document.title, textStyle(16f, bold = true, color = INK)))
        document.period?.let { leftCell.a(paragraph(it, textStyle(9f, color = MUTED))) }
        if (document.filters.isNotEmpty())
            leftCell.a(paragraph(document.filters.joinToString(" · "), textStyle(8f, color = MUTED)))

        val rightCell = az(1).apply { b(100f) }
        rightCell.a(aw(H(document.meta.generatedAt, textStyle(8f, color = MUTED))).apply { a(2) }.alignLeft())

        header.a(aw(leftCell).alignLeft())
        header.a(aw(rightCell).alignLeft())
        doc.a(header)
        
        // ── Línea decorativa ──
        val lineTable = az(1).apply { b(100f); c(4f) }
        lineTable.a(aw(H(" ", textStyle(2f))).apply { b(2); d(BORDER); p(1f) })
        doc.a(lineTable)

        // ── KPIs (hasta 6, en filas de 3) ──
        if (document.kpis.isNotEmpty()) {
            // At most 6 KPIs, laid out in up to 3 columns. Fewer than 3 KPIs use that many
            // columns.
            val kpis = document.kpis.take(6)
            val cols = kpis.size.coerceAtMost(3)
            val kpiTable = az(cols).apply { b(100f); c(8f); d(8f) }
            kpis.forEach { k ->
                val kpiContent = az(1).apply { b(100f) }
                kpiContent.a(aw(H(k.value, textStyle(15f, bold = true, color = ACCENT))).apply { r(2f) }.alignLeft())
                kpiContent.a(aw(H(k.label.uppercase(), textStyle(7f, color = MUTED))).alignLeft())
                kpiTable.a(aw(kpiContent).apply { s(8f); a(ROW_BG); b(BORDER); l(0.5f) })
            }
            // Rellenar celdas faltantes de la última fila
            val remainder = kpis.size % cols
            if (remainder != 0) {
                repeat(cols - remainder) { kpiTable.a(aw(H(" ")).alignLeft()) }
            }
            doc.a(kpiTable)
        }

        // ── Gráfico ──
        document.chart?.let { spec ->
            val img = runCatching { ChartRenderer.render(spec) }
                .mapCatching { com.b.a.r.a(it) }
                .getOrNull()
            if (img != null) {
                img.b(520f, 240f)
                img.a(1)
                doc.a(com.b.a.G().apply { a(com.b.a.f(img, 0f, 0f)); c(4f); d(8f) })
            }
        }

        // ── Tabla de datos ──
        if (document.columns.isNotEmpty()) {
            val table = az(document.columns.size).apply {
                b(100f)
                a(document.columns.map { it.weight }.toFloatArray())
                b(1) // encabezado de tabla se repite al partir páginas
            }
            document.columns.forEach { col ->
                table.a(aw(H(col.name, textStyle(8f, bold = true, color = Color.WHITE))).apply {
                    a(INK); s(5f); a(col.type.pdfAlign()); l(0.5f); b(INK)
                })
            }
            document.rows.forEachIndexed { r, cells ->
                val bg = if (r % 2 == 0) Color.WHITE else ROW_ALT
                cells.forEachIndexed { c, cell ->
                    table.a(aw(H(cell.formatDisplay(), textStyle(8f))).apply {
                        // Cells beyond the declared columns fall back to TEXT, which means left
                        // alignment.
                        a(bg); s(4f); a((document.columns.getOrNull(c)?.type ?: ColumnType.TEXT).pdfAlign()); l(0.25f); b(BORDER)
                    })
                }
            }
            // The totals row has no background fill and sets its own border settings, unlike the
            // data rows.
            document.totals?.forEachIndexed { c, cell ->
                table.a(aw(H(cell.formatDisplay(), textStyle(8f, bold = true))).apply {
                    s(5f); a((document.columns.getOrNull(c)?.type ?: ColumnType.TEXT).pdfAlign())
                    o(1f); c(INK); p(0f); m(0f); n(0f)
                })
            }
            table.c(4f)
            doc.a(table)
        }

        doc.close()
        return baos.toByteArray()
    }

    // ── Helpers de estilo PDF ──

    private class PageFooter(private val report: ReportMeta) : aD() {
        private val font = com.b.a.c.c.a("Helvetica", "Cp1252", false)
        /**
         * Assigned in a() and read by b() and c(), so a() must run before either of them.
         */
        private lateinit var template: aT

        override fun a(writer: aX, document: com.b.a.i) {
            template = writer.e().g(40f, 12f)
        }

        override fun b(writer: aX, document: com.b.a.i) {
            val m = writer.e()
            val baseline = document.i() - 12f
            com.b.a.c.k.a(m, 0, H("Generado por ENARO · ${report.generatedAt}", n(1, 7f, 0, MUTED)), document.f(), baseline, 0f)
            // The total page count isn't known while pages are still being added. Only "Página N
            // de " is drawn per page, and the count goes into a shared template that c() fills
            // once at the end, so every page shows the same total.
            val text = "Página ${writer.j()} de "
            val textWidth = font.a(text, 7f)
            // The text is right-aligned to end 16 units before document.g(). The template is drawn
            // where the text ends, at right + textWidth.
            val right = document.g() - textWidth - 16f
            m.u()
            m.a(font, 7f)
            m.b(MUTED)
            m.d(right, baseline)
            m.a(text)
            m.v()
            m.a(template, 1f, 0f, 0f, 1f, right + textWidth, baseline)
        }

        override fun c(writer: aX, document: com.b.a.i) {
            template.u()
            template.a(font, 7f)
            template.b(MUTED)
            template.d(0f, 0f)
            // The page total written here is one less than the counter value at this point.
            template.a((writer.j() - 1).toString())
            template.v()
        }
    }
    private fun paragraph(text: String, style: n) = aw(H(text, style)).alignLeft()

    private fun aw.alignLeft(): aw = apply { b(0) }
    private fun textStyle(size: Float, bold: Boolean = false, color: Color = INK) =
        n(1, size, if (bold) 1 else 0, color)

    // Valores numéricos alineados a la derecha (2), el resto a la izquierda (0)
    private fun ColumnType.pdfAlign() = if (this == ColumnType.MONEY_CENTS || this == ColumnType.PERCENT || this == ColumnType.NUMBER) 2 else 0

    companion object {
        private val INK = Color(0x1A, 0x1A, 0x2E)
        private val ACCENT = Color(0x10, 0xB9, 0x81) // Esmeralda elegante
        private val MUTED = Color(0x6B, 0x72, 0x80)
        private val BORDER = Color(0xE2, 0xE8, 0xF0)
        private val ROW_ALT = Color(0xF1, 0xF5, 0xF9)
        private val ROW_BG = Color(0xF8, 0xFA, 0xFC) // Gris azulado muy claro
    }
}
