package com.brarolia.pos.reports

import com.brarolia.pos.shared.api.dto.SalesByCategoryRowDto
import com.brarolia.pos.shared.api.dto.SalesByProductRowDto
import com.brarolia.pos.shared.api.dto.SalesByRegisterRowDto
import com.brarolia.pos.shared.api.dto.SalesByUserRowDto
import com.brarolia.pos.shared.api.dto.SalesKpisDto
import com.brarolia.pos.shared.api.dto.SalesTrendRowDto

/**
 * Queries de reportes de ventas. Las queries de datos reciben el mismo objeto
 * [SalesReportFilters]; las opciones de filtro no reciben filtros.
 */
interface SalesReportService {

    /** KPIs agregados del período (totales, reembolsos, producto top, categoría top). */
    fun getKpis(filters: SalesReportFilters): SalesKpisDto

    /**
     * Ventas por producto.
     * Llega paginado de forma directa desde la base de datos (limit/offset).
     */
    suspend fun getSalesByProduct(filters: SalesReportFilters, limit: Int, offset: Int): List<SalesByProductRowDto>

    /** Ventas por usuario (cajero), con su producto más vendido. */
    suspend fun getSalesByUser(filters: SalesReportFilters): List<SalesByUserRowDto>

    /** Ventas por registro/caja, con desglose de totales por método de pago. */
    suspend fun getSalesByRegister(filters: SalesReportFilters): List<SalesByRegisterRowDto>

    /** Ventas por categoría. */
    suspend fun getSalesByCategory(filters: SalesReportFilters): List<SalesByCategoryRowDto>

    /** Tendencia de ventas agrupada por día, semana o mes. */
    suspend fun getSalesTrend(filters: SalesReportFilters, period: SalesTrendPeriod): List<SalesTrendRowDto>

    /** Totales por método de pago en el período. */
    suspend fun getPaymentTotalsByMethod(filters: SalesReportFilters): List<PaymentMethodTotal>

    /** Opciones de filtro: categorías activas (catálogo cacheado en local). */
    suspend fun getCachedCategories(): List<FilterOption>

    /** Opciones de filtro: registros distintos con ventas. */
    suspend fun getRegisters(): List<FilterOption>

    /** Opciones de filtro: usuarios activos. */
    suspend fun getActiveUsers(): List<FilterOption>
}
