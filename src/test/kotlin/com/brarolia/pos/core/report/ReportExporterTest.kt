/*
 * Feeds one fixed ReportDocument to ReportExporter's Excel and PDF exports and to toCsvBytes. Each
 * result is read back with Apache POI, the OpenPDF reader or plain UTF-8 decoding. The money
 * column holds cents, so 4500 must come out as 45 in every format. The first product name contains
 * a comma to test CSV quoting, and the second row starts with formula-like text to test escaping.
 */
package com.brarolia.pos.core.report

import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Test

/** Export of a report document to .xlsx, .pdf and .csv. */
class ReportExporterTest {
    /**
     * One header, two data rows and a totals row. In the sheet this puts the header at row 0, data
     * at rows 1 and 2, and totals at row 3.
     */
    private val doc = ReportDocument(
        title = "Ventas · Por producto",
        period = "2024-03-01 a 2024-03-02",
        filters = listOf("Categoría: Bebidas"),
        kpis = listOf(Kpi("Total ventas", "$60.00")),
        columns = listOf(ReportColumn("Producto", ColumnType.TEXT, 2f), ReportColumn("Ingreso", ColumnType.MONEY_CENTS), ReportColumn("% total", ColumnType.PERCENT)),
        rows = listOf(
            listOf(ReportCell.text("Café, molido"), ReportCell.moneyCents(4500), ReportCell.percent(75.0)),
            listOf(ReportCell.text("=SUM(A1)"), ReportCell.moneyCents(1500), ReportCell.percent(25.0)),
        ),
        totals = listOf(ReportCell.text("Total"), ReportCell.moneyCents(6000), ReportCell.percent(100.0)),
        chart = Chart.Bars("Ingreso", listOf("Café", "Pan"), listOf(4500.0, 1500.0), moneyCents = true),
        meta = ReportMeta("Tienda Uno", "XAXX010101000", "02/03/2024 10:00"),
    )

    @Test
    fun `the workbook has the data sheet with typed cells and totals, and an information sheet`() {
        XSSFWorkbook(ReportExporter().exportExcel(doc).inputStream()).use { wb ->
            assertEquals(listOf("Ventas · Por producto", "Información"), (0 until wb.numberOfSheets).map { wb.getSheetName(it) })
            val sheet = wb.getSheetAt(0)
            assertEquals("Producto", sheet.getRow(0).getCell(0).stringCellValue)
            // Money cells hold numbers in pesos, 4500 cents becoming 45.0, with a currency number
            // format rather than text.
            assertEquals(45.0, sheet.getRow(1).getCell(1).numericCellValue)
            assertEquals("\"$\"#,##0.00", sheet.getRow(1).getCell(1).cellStyle.dataFormatString)
            assertEquals(60.0, sheet.getRow(3).getCell(1).numericCellValue)
            // The totals row is told apart by a bold font on its cells.
            assertTrue(sheet.getRow(3).getCell(1).cellStyle.let { wb.getFontAt(it.fontIndex).bold })
            assertEquals("XAXX010101000", wb.getSheet("Información").getRow(1).getCell(1).stringCellValue)
        }
    }

    @Test
    fun `the pdf carries the header, the KPIs and the table`() {
        val bytes = ReportExporter().exportPdf(doc)
        val reader = PdfReader(bytes)
        // The whole report fits on one page, which also makes the footer read Página 1 de 1.
        assertEquals(1, reader.numberOfPages)
        val text = PdfTextExtractor(reader).getTextFromPage(1)
        // KPI labels are printed upper-cased in the PDF, so the check looks for TOTAL VENTAS.
        listOf("Tienda Uno", "Ventas · Por producto", "TOTAL VENTAS", "Café, molido", "$45.00", "75.0%", "Página 1 de 1").forEach {
            assertTrue(it in text, "missing $it in: $text")
        }
    }

    @Test
    fun `the csv has a BOM, quotes separators and defuses formulas`() {
        val csv = doc.toCsvBytes().decodeToString()
        // The expected text starts with a BOM and uses comma separators and newline line endings.
        // Cents print as plain decimals without the dollar sign, and percentages without %. The
        // comma-holding name is quoted, and the cell starting with = gets a leading apostrophe.
        assertEquals("\uFEFFProducto,Ingreso,% total\n\"Café, molido\",45.00,75.0\n'=SUM(A1),15.00,25.0\nTotal,60.00,100.0\n", csv)
    }
}
