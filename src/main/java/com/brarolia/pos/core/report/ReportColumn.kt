/*
 * Describes a report column by header name, cell type and weight, defaulting to 1.
 */
package com.brarolia.pos.core.report

data class ReportColumn(val name: String, val type: ColumnType, val weight: Float = 1f)
