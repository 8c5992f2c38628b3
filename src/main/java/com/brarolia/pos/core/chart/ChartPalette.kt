package com.brarolia.pos.core.chart

/** Paleta de colores (ARGB) para las series de las gráficas. */
object ChartPalette {
    private val colors = longArrayOf(
        0xFF10B981, 0xFF0052CC, 0xFFF59E0B, 0xFFEF4444, 0xFF8B5CF6,
        0xFF06B6D4, 0xFFEC4899, 0xFF84CC16, 0xFFF97316, 0xFF14B8A6,
    )

    /**
     * Index wraps after 10 entries, so series 10 reuses the first color.
     */
    fun colorAt(index: Int): Long = colors[index % colors.size]
}
