/*
 * Holds the label and value of one report detail row.
 */
package com.brarolia.pos.reports2

data class ReportDetailRow(val label: String, val value: String, val mono: Boolean = true)
