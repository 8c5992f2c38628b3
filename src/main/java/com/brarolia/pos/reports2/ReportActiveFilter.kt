package com.brarolia.pos.reports2

/** Filtro activo del reporte: etiqueta del chip y acción para quitarlo. */
data class ReportActiveFilter(
  val label: String,
  val onRemove: () -> Unit,
)
