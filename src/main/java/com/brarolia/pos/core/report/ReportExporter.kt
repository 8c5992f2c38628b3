/*
 * Turns a ReportDocument into the bytes of either an .xlsx workbook or a Letter-size PDF, each
 * built fully in memory. The Excel path writes a header row, data rows and an optional totals row
 * through per-column styles chosen by ColumnType, then adds a second sheet of report metadata. The
 * PDF path stacks a header with logo and title, a rule, up to six KPI boxes, an optional chart
 * image and the data table. A PageFooter event draws the footer and a page counter on each page.
 * Both paths read each row's cells by position, matched to document.columns in order.
 */
package com.brarolia.pos.core.report

import com.lowagie.text.Chunk
import com.lowagie.text.Document
import com.lowagie.text.Font
import com.lowagie.text.Image
import com.lowagie.text.PageSize
import com.lowagie.text.Paragraph
import com.lowagie.text.Phrase
import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.ColumnText
import com.lowagie.text.pdf.PdfPCell
import com.lowagie.text.pdf.PdfPTable
import com.lowagie.text.pdf.PdfPageEventHelper
import com.lowagie.text.pdf.PdfTemplate
import com.lowagie.text.pdf.PdfWriter
import com.brarolia.pos.core.chart.ChartRenderer
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import java.awt.Color
import java.io.ByteArrayOutputStream

/**
 * Renderiza un [ReportDocument] a Excel (.xlsx) y a PDF.
 */
class ReportExporter {

    val isEnabled: Boolean = true

    // ═════════════════════════════ EXCEL (.xlsx) ══════════════════════════════

    fun exportExcel(document: ReportDocument): ByteArray {
        val wb = XSSFWorkbook()
        try {
            // Excel sheet names may not contain []:*?/\ or exceed 31 characters, so those
            // characters become spaces and the result is cut; a title that ends up blank falls
            // back to "Reporte".
            val safeName = document.title
                .map { if (it in "[]:*?/\\") ' ' else it }
                .joinToString("").trim().take(31)
            val sheet = wb.createSheet(safeName.ifBlank { "Reporte" })

            val headerStyle = wb.createCellStyle().apply {
                setFont(boldFont(wb))
                setFillForegroundColor(IndexedColors.GREY_25_PERCENT.index)
                setFillPattern(FillPatternType.SOLID_FOREGROUND)
                setVerticalAlignment(VerticalAlignment.TOP)
            }
            // These are format indexes, not styles; createCell attaches them. The percent format
            // appends a literal %, so the stored value is already a percentage: 12.5 shows as
            // "12.5%", not 1250%.
            val moneyStyle = wb.createDataFormat().getFormat("\"\$\"#,##0.00")
            val percentStyle = wb.createDataFormat().getFormat("0.0\"%\"")
            val numberStyle = wb.createDataFormat().getFormat("#,##0.###")

            // Fila de encabezados
            val headerRow = sheet.createRow(0)
            document.columns.forEachIndexed { i, col ->
                headerRow.createCell(i).apply {
                    setCellValue(col.name)
                    setCellStyle(headerStyle)
                }
            }
            // Splits below row 0, so the header stays visible while scrolling.
            sheet.createFreezePane(0, 1, 0, 1) // primera fila congelada

            // Filas de datos
            val rowStyles = document.columns.map { col ->
                createCell(wb, moneyStyle, percentStyle, numberStyle, col.type, bold = false, top = false)
            }
            // Styles are built once per column and reused for every row, so the workbook's style
            // count grows with the number of columns, not rows. Cell c takes the style at index c,
            // so cells must follow the column order.
            val totalStyles = document.columns.map { col ->
                createCell(wb, moneyStyle, percentStyle, numberStyle, col.type, bold = true, top = true)
            }

            document.rows.forEachIndexed { r, cells ->
                val row = sheet.createRow(r + 1)
                cells.forEachIndexed { c, cell ->
                    writeCell(row.createCell(c), cell, rowStyles[c])
                }
            }

            // Fila de totales
            var rowIdx = document.rows.size
            document.totals?.let { totals ->
                val row = sheet.createRow(rowIdx + 1)
                totals.forEachIndexed { c, cell ->
                    writeCell(row.createCell(c), cell, totalStyles[c])
                }
                rowIdx++
            }

            // Filtro automático
            if (document.columns.isNotEmpty()) {
                // The filter spans the header through the last written row. With no rows and no
                // totals rowIdx is 0, and maxOf widens the range to row 1.
                sheet.setAutoFilter(CellRangeAddress(0, maxOf(rowIdx, 1), 0, document.columns.size - 1))
                for (i in document.columns.indices) sheet.autoSizeColumn(i, false)
            }

            // Hoja "Información"
            val info = wb.createSheet("Información")
            val infoHeader = wb.createCellStyle().apply { setFont(boldFont(wb)) }
            val meta = buildList {
                add("Negocio" to document.meta.businessName)
                // RFC is listed only when present and not blank; period and filters are likewise
                // left out when absent.
                document.meta.rfc?.takeIf { it.isNotBlank() }?.let { add("RFC" to it) }
                add("Reporte" to document.title)
                document.period?.let { add("Periodo" to it) }
                if (document.filters.isNotEmpty()) add("Filtros" to document.filters.joinToString(" · "))
                add("Generado" to document.meta.generatedAt)
                add("" to "Generado por ENARO")
            }
            meta.forEachIndexed { i, (label, value) ->
                val row = info.createRow(i)
                row.createCell(0).apply { setCellValue(label); setCellStyle(infoHeader) }
                row.createCell(1).setCellValue(value)
            }
            // Widths are in 1/256 of a character, so about 15 and 47 characters.
            info.setColumnWidth(0, 4000)
            info.setColumnWidth(1, 12000)

            val out = ByteArrayOutputStream()
            wb.write(out)
            return out.toByteArray()
        } finally {
            // Runs on success and failure alike, so the workbook is closed even if write throws.
            wb.close()
        }
    }

    /**
     * Returns a cell style, not a cell: the number format comes from the column type, while TEXT
     * and DATE keep the default format.
     */
    private fun createCell(
        wb: XSSFWorkbook, money: Short, pct: Short, number: Short,
        type: ColumnType, bold: Boolean, top: Boolean
    ): XSSFCellStyle {
        val style = wb.createCellStyle()
        when (type) {
            ColumnType.MONEY_CENTS -> style.setDataFormat(money)
            ColumnType.PERCENT -> style.setDataFormat(pct)
            ColumnType.NUMBER -> style.setDataFormat(number)
            ColumnType.TEXT, ColumnType.DATE -> Unit
        }
        if (bold) style.setFont(boldFont(wb))
        if (top) style.setBorderTop(BorderStyle.THIN)
        return style
    }

    /**
     * Creates a new font on each call, so every bold style gets its own font.
     */
    private fun boldFont(wb: XSSFWorkbook) = wb.createFont().apply { bold = true }

    private fun writeCell(c: Cell, cell: ReportCell, style: XSSFCellStyle) {
        when (cell.type) {
            // MONEY_CENTS values are stored in cents and divided here: 12345 becomes 123.45, shown
            // as "$123.45" by the money format.
            ColumnType.MONEY_CENTS -> c.setCellValue(cell.number / 100.0)
            ColumnType.PERCENT, ColumnType.NUMBER -> c.setCellValue(cell.number)
            ColumnType.DATE -> c.setCellValue(cell.text)
            ColumnType.TEXT -> c.setCellValue(cell.text)
        }
        c.setCellStyle(style)
    }

    // ═════════════════════════════ PDF ════════════════════════════════════════

    fun exportPdf(document: ReportDocument): ByteArray {
        val pageSize = PageSize.LETTER
        val margin = 36f
        // The bottom margin is larger than the others so the footer, drawn 12 points below the
        // body's bottom edge, has room.
        val doc = Document(pageSize, margin, margin, margin, 42f)
        val baos = ByteArrayOutputStream()
        val writer = PdfWriter.getInstance(doc, baos)
        // Registered before open() so onOpenDocument runs and creates the footer template before
        // any page ends.
        writer.setPageEvent(PageFooter(document.meta))
        doc.open()

        // ── Cabecera con logo + título ──
        val header = PdfPTable(2).apply {
            setWidthPercentage(100f)
            // The ratio 3 : 1.4 gives the left block about 68% of the width (3 / 4.4).
            setWidths(floatArrayOf(3f, 1.4f))
        }
        val leftCell = PdfPTable(1).apply { setWidthPercentage(100f) }
        val logoBytes = document.meta.logoPngBytes
        if (logoBytes != null) {
            // Unreadable logo bytes yield null, and the header is then built without a logo.
            val img = runCatching { Image.getInstance(logoBytes) }.getOrNull()
            if (img != null) {
                // Keeps the aspect ratio while fitting inside 120 × 42 points.
                img.scaleToFit(120f, 42f)
                leftCell.addCell(PdfPCell(img, false).apply { setPaddingBottom(4f) }.alignLeft())
            }
        }
        leftCell.addCell(paragraph(document.meta.businessName, textStyle(11f, bold = true)))
        leftCell.addCell(paragraph(document.title, textStyle(16f, bold = true, color = INK)))
        document.period?.let { leftCell.addCell(paragraph(it, textStyle(9f, color = MUTED))) }
        if (document.filters.isNotEmpty())
            leftCell.addCell(paragraph(document.filters.joinToString(" · "), textStyle(8f, color = MUTED)))

        val rightCell = PdfPTable(1).apply { setWidthPercentage(100f) }
        // Alignment 2 right-aligns the timestamp; alignLeft here only clears the border and leaves
        // that alignment as set.
        rightCell.addCell(PdfPCell(Phrase(document.meta.generatedAt, textStyle(8f, color = MUTED))).apply { setHorizontalAlignment(2) }.alignLeft())

        header.addCell(PdfPCell(leftCell).alignLeft())
        header.addCell(PdfPCell(rightCell).alignLeft())
        doc.add(header)
        
        // ── Línea decorativa ──
        val lineTable = PdfPTable(1).apply { setWidthPercentage(100f); setSpacingBefore(4f) }
        // Border value 2 keeps only the bottom edge, so the 2-point phrase yields a thin
        // horizontal rule across the page.
        lineTable.addCell(PdfPCell(Phrase(" ", textStyle(2f))).apply { setBorder(2); setBorderColorBottom(BORDER); setBorderWidthBottom(1f) })
        doc.add(lineTable)

        // ── KPIs (hasta 6, en filas de 3) ──
        if (document.kpis.isNotEmpty()) {
            val kpis = document.kpis.take(6)
            // Fewer than three KPIs give one row of that many columns; four to six give rows of
            // three.
            val cols = kpis.size.coerceAtMost(3)
            val kpiTable = PdfPTable(cols).apply { setWidthPercentage(100f); setSpacingBefore(8f); setSpacingAfter(8f) }
            kpis.forEach { k ->
                val kpiContent = PdfPTable(1).apply { setWidthPercentage(100f) }
                kpiContent.addCell(PdfPCell(Phrase(k.value, textStyle(15f, bold = true, color = ACCENT))).apply { setPaddingBottom(2f) }.alignLeft())
                kpiContent.addCell(PdfPCell(Phrase(k.label.uppercase(), textStyle(7f, color = MUTED))).alignLeft())
                kpiTable.addCell(PdfPCell(kpiContent).apply { setPadding(8f); setBackgroundColor(ROW_BG); setBorderColor(BORDER); setBorderWidth(0.5f) })
            }
            // Rellenar celdas faltantes de la última fila
            val remainder = kpis.size % cols
            if (remainder != 0) {
                // PdfPTable does not render an incomplete last row, so blank cells pad it: with 4
                // KPIs, cols = 3 and remainder = 1, so 2 blanks are added.
                repeat(cols - remainder) { kpiTable.addCell(PdfPCell(Phrase(" ")).alignLeft()) }
            }
            doc.add(kpiTable)
        }

        // ── Gráfico ──
        document.chart?.let { spec ->
            val img = runCatching { ChartRenderer.render(spec) }
                .mapCatching { Image.getInstance(it) }
                .getOrNull()
            if (img != null) {
                // 520 points fits within the 540 points between Letter's 36-point side margins.
                img.scaleToFit(520f, 240f)
                img.setAlignment(Image.MIDDLE)
                // changeLeading = true gives the line the image height, so the chart does not overlap the text above it.
                doc.add(Paragraph().apply { add(Chunk(img, 0f, 0f, true)); setSpacingBefore(4f); setSpacingAfter(8f) })
            }
        }

        // ── Tabla de datos ──
        if (document.columns.isNotEmpty()) {
            val table = PdfPTable(document.columns.size).apply {
                setWidthPercentage(100f)
                // Column weights are relative, so weights 2, 1, 1 give the first column half the
                // table width.
                setWidths(document.columns.map { it.weight }.toFloatArray())
                setHeaderRows(1) // encabezado de tabla se repite al partir páginas
            }
            document.columns.forEach { col ->
                table.addCell(PdfPCell(Phrase(col.name, textStyle(8f, bold = true, color = Color.WHITE))).apply {
                    setBackgroundColor(INK); setPadding(5f); setHorizontalAlignment(col.type.pdfAlign()); setBorderWidth(0.5f); setBorderColor(INK)
                })
            }
            document.rows.forEachIndexed { r, cells ->
                val bg = if (r % 2 == 0) Color.WHITE else ROW_ALT
                cells.forEachIndexed { c, cell ->
                    table.addCell(PdfPCell(Phrase(cell.formatDisplay(), textStyle(8f))).apply {
                        // A cell past the last column falls back to TEXT and is left-aligned.
                        setBackgroundColor(bg); setPadding(4f); setHorizontalAlignment((document.columns.getOrNull(c)?.type ?: ColumnType.TEXT).pdfAlign()); setBorderWidth(0.25f); setBorderColor(BORDER)
                    })
                }
            }
            document.totals?.forEachIndexed { c, cell ->
                table.addCell(PdfPCell(Phrase(cell.formatDisplay(), textStyle(8f, bold = true))).apply {
                    // Totals have no fill and only a top border, which sets them apart from the
                    // data rows above.
                    setPadding(5f); setHorizontalAlignment((document.columns.getOrNull(c)?.type ?: ColumnType.TEXT).pdfAlign())
                    setBorderWidthTop(1f); setBorderColorTop(INK); setBorderWidthBottom(0f); setBorderWidthLeft(0f); setBorderWidthRight(0f)
                })
            }
            table.setSpacingBefore(4f)
            doc.add(table)
        }

        // Closing fires onCloseDocument, which fills in the page total, so the bytes must be read
        // after this call.
        doc.close()
        return baos.toByteArray()
    }

    // ── Helpers de estilo PDF ──

    private class PageFooter(private val report: ReportMeta) : PdfPageEventHelper() {
        /**
         * A built-in, non-embedded font; its metrics are also used to measure the page text for
         * placement.
         */
        private val font = BaseFont.createFont("Helvetica", "Cp1252", false)
        /**
         * Assigned in onOpenDocument and read by onEndPage and onCloseDocument, so it must run first.
         */
        private lateinit var template: PdfTemplate

        override fun onOpenDocument(writer: PdfWriter, document: Document) {
            template = writer.directContent.createTemplate(40f, 12f)
        }

        override fun onEndPage(writer: PdfWriter, document: Document) {
            val m = writer.directContent
            // The baseline sits 12 points below the body's bottom edge, inside the 42-point bottom
            // margin.
            val baseline = document.bottom() - 12f
            // Family 1 with style 0 is regular Helvetica, aligned left at the body's left edge.
            ColumnText.showTextAligned(m, 0, Phrase("Generado por ENARO · ${report.generatedAt}", Font(1, 7f, 0, MUTED)), document.left(), baseline, 0f)
            // The total page count isn't known while pages are still being added. Only "Página N
            // de " is drawn per page, and the count goes into a shared template that onCloseDocument fills
            // once at the end, so every page shows the same total.
            val text = "Página ${writer.pageNumber} de "
            val textWidth = font.getWidthPoint(text, 7f)
            // The text is right-aligned to end 16 units before document.right(). The template is drawn
            // where the text ends, at right + textWidth.
            val right = document.right() - textWidth - 16f
            m.beginText()
            m.setFontAndSize(font, 7f)
            m.setColorFill(MUTED)
            m.setTextMatrix(right, baseline)
            m.showText(text)
            m.endText()
            // Each page places the same template, so the number drawn into it later appears on all
            // of them.
            m.addTemplate(template, 1f, 0f, 0f, 1f, right + textWidth, baseline)
        }

        override fun onCloseDocument(writer: PdfWriter, document: Document) {
            template.beginText()
            template.setFontAndSize(font, 7f)
            template.setColorFill(MUTED)
            template.setTextMatrix(0f, 0f)
            // At close pageNumber has already moved past the last page, hence the minus one: with
            // 3 pages it reads 4 here and "3" is written.
            template.showText((writer.pageNumber - 1).toString())
            template.endText()
        }
    }
    /**
     * A borderless single-cell row used to stack lines inside the header's nested tables.
     */
    private fun paragraph(text: String, style: Font) = PdfPCell(Phrase(text, style)).alignLeft()

    /**
     * Only clears the border (0); despite the name, it does not change text alignment.
     */
    private fun PdfPCell.alignLeft(): PdfPCell = apply { setBorder(0) }
    private fun textStyle(size: Float, bold: Boolean = false, color: Color = INK) =
        Font(1, size, if (bold) 1 else 0, color)

    // Valores numéricos alineados a la derecha (2), el resto a la izquierda (0)
    private fun ColumnType.pdfAlign() = if (this == ColumnType.MONEY_CENTS || this == ColumnType.PERCENT || this == ColumnType.NUMBER) 2 else 0

    companion object {
        /**
         * The shared palette used for text, borders, row shading and the footer.
         */
        private val INK = Color(0x1A, 0x1A, 0x2E)
        private val ACCENT = Color(0x10, 0xB9, 0x81) // Esmeralda elegante
        private val MUTED = Color(0x6B, 0x72, 0x80)
        private val BORDER = Color(0xE2, 0xE8, 0xF0)
        private val ROW_ALT = Color(0xF1, 0xF5, 0xF9)
        private val ROW_BG = Color(0xF8, 0xFA, 0xFC) // Gris azulado muy claro
    }
}
