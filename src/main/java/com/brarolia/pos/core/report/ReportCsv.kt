package com.brarolia.pos.core.report

/**
 * Serializes a [ReportDocument] to CSV bytes (header + rows + optional
 * totals row), prefixed with a UTF-8 BOM.
 */
fun ReportDocument.toCsvBytes(): ByteArray {
    val sb = StringBuilder()
    // The byte-order mark lets spreadsheet apps detect UTF-8 and read accented text correctly.
    sb.append('\uFEFF') // UTF-8 BOM
    sb.append(columns.joinToString(",") { it.name.quoteField() }).append('\n')
    // Cells are written in list order, with no padding to the column count.
    rows.forEach { r -> sb.append(r.joinToString(",") { it.formatCsv().quoteField() }).append('\n') }
    totals?.let { t -> sb.append(t.joinToString(",") { it.formatCsv().quoteField() }).append('\n') }
    // encodeToByteArray is UTF-8, so the mark becomes bytes EF BB BF.
    return sb.toString().encodeToByteArray()
}

/**
 * Quotes a CSV field when necessary: if it contains a comma, a quote, or a
 * newline (`\n`/`\r`, which also covers CRLF), wraps it in double quotes and doubles any
 * inner quote. Otherwise returns it unchanged.
 */
private fun String.quoteField(): String =
    if (any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
        "\"" + replace("\"", "\"\"") + "\""
    } else {
        this
    }

/**
 * Neutralizes spreadsheet formula injection. If [this] starts with one of
 * `=`, `+`, `-`, `@`, TAB, or CR, prepend `'` so spreadsheets display it as text
 * instead of evaluating it as a formula.
 */
fun String.escapeFormula(): String =
    if (isNotEmpty() && this[0] in "=+-@\t\r") "'$this" else this

/** Byte-wise equality for [ReportMeta.logoPngBytes] comparisons. */
internal fun byteArrayEquals(a: ByteArray?, b: ByteArray?): Boolean {
    // Two nulls are equal; a single null never equals an array.
    if (a == null || b == null) return a === b
    return a.contentEquals(b)
}
