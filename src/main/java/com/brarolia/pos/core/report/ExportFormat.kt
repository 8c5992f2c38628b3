/*
 * File formats for exporting a report: CSV, XLSX or PDF.
 */
package com.brarolia.pos.core.report

enum class ExportFormat { CSV, XLSX, PDF }
