package com.brarolia.pos.sync

import com.brarolia.pos.shared.api.dto.SaleDto

/**
 * Sales travel as SaleDto in both directions, including their lines and payments.
 */
interface SaleRepository {
    fun save(dto: SaleDto)
    /**
     * Returns null when no sale has that id.
     */
    fun findById(id: String): SaleDto?
    fun loadHistoryPage(
        tenantId: String,
        registerId: String,
        filter: SalesHistoryFilter,
        page: Int,
        pageSize: Int,
    ): SalesPage<SaleDto>

    /**
     * Ids de las ventas que ya tienen alguna devolución registrada.
     */
    fun getSaleIdsWithReturns(): Set<String>

    /**
     * Marca la venta como VOIDED con la fecha, la razón y el usuario de la
     * anulación. Solo escribe el cambio de estado.
     */
    fun voidSale(saleId: String, voidedAt: String, voidReason: String, voidedByUserId: String)
}
