package com.brarolia.pos.reports

/**
 * Implemented by SalesByUnitRepository over the SQLDelight database.
 */
interface SalesByUnitSource {
    /**
     * Carga el reporte de ventas agrupadas por unidad de medida en el rango [startDate, endDate].
     */
    fun loadSalesByUnit(startDate: String, endDate: String): SalesByUnitResult
}
