/*
 * Represents one typed report cell and renders it two ways, formatDisplay for shown output and
 * formatCsv for export; the column type decides whether text or number is used.
 */
package com.brarolia.pos.core.report

import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact
import com.brarolia.pos.core.format.MoneyFormatter.formatDecimal

/**
 * TEXT and DATE cells read only text, and the other types read only number; the factories below
 * fill the matching field.
 */
data class ReportCell(val type: ColumnType, val text: String = "", val number: Double = 0.0) {
    fun formatDisplay(): String = when (type) {
        // toLong truncates any fractional cents before formatting.
        ColumnType.MONEY_CENTS -> formatCents(number.toLong())
        ColumnType.PERCENT -> "${formatDecimal(number, 1)}%"
        ColumnType.NUMBER -> formatCompact(number)
        ColumnType.TEXT, ColumnType.DATE -> text
    }

    fun formatCsv(): String = when (type) {
        // Cents are divided by 100 and given two decimals, so 12345 is passed on as 123.45.
        ColumnType.MONEY_CENTS -> formatDecimal(number / 100.0, 2)
        ColumnType.PERCENT -> formatDecimal(number, 1)
        ColumnType.NUMBER -> formatCompact(number)
        // escapeFormula prefixes an apostrophe when the text starts with =, +, -, @, TAB or CR.
        ColumnType.TEXT, ColumnType.DATE -> text.escapeFormula()
    }

    companion object Factory {
        /**
         * A null string becomes an empty text cell.
         */
        fun text(s: String?): ReportCell = ReportCell(ColumnType.TEXT, text = s ?: "")
        fun moneyCents(cents: Long): ReportCell = ReportCell(ColumnType.MONEY_CENTS, number = cents.toDouble())
        fun percent(value: Double): ReportCell = ReportCell(ColumnType.PERCENT, number = value)
        fun number(value: Double): ReportCell = ReportCell(ColumnType.NUMBER, number = value)
        fun integer(value: Int): ReportCell = ReportCell(ColumnType.NUMBER, number = value.toDouble())
        fun wholeNumber(value: Long): ReportCell = ReportCell(ColumnType.NUMBER, number = value.toDouble())
    }
}
