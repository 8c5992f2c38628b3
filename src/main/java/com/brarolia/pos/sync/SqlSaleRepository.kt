/*
 * Stores and reads sales through SQLDelight queries, spreading each sale over sale, item and
 * payment rows. save writes that whole graph inside one transaction, so a thrown exception rolls
 * back all of it. Reads rebuild a SaleDto from the sale row plus one query for its items and one
 * for its payments. History paging first asks for totals under the filter, uses the count to clamp
 * the requested page, and then fetches that page with the same filter arguments.
 */
package com.brarolia.pos.sync

import app.cash.sqldelight.TransactionWithoutReturn

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.db.Sale
import com.brarolia.pos.shared.api.dto.PaymentDto
import com.brarolia.pos.shared.api.dto.PaymentMethod
import com.brarolia.pos.shared.api.dto.SaleDto
import com.brarolia.pos.shared.api.dto.SaleItemDto

/**
 * Implementación SQLDelight de [SaleRepository].
 */
class SqlSaleRepository(private val db: EnaroDb) : SaleRepository {

    override fun save(dto: SaleDto) {
        db.transaction {
            insertSaleGraph(dto, this)
        }
    }

    override fun findById(id: String): SaleDto? {
        // Returns null when no sale row has this id.
        val sale = db.saleQueries.selectById(id).executeAsOneOrNull() ?: return null
        return sale.toDto()
    }

    // La consulta no filtra por caja y el tamaño de página es fijo (PAGE_SIZE).
    override fun loadHistoryPage(
        tenantId: String,
        registerId: String,
        filter: SalesHistoryFilter,
        page: Int,
        pageSize: Int,
    ): SalesPage<SaleDto> {
        // A blank folio and any invalid date reach both queries as null.
        val folio = filter.normalizedFolio()
        val (dateFrom, dateTo) = filter.toDateRange()
        val statusName = filter.status.queryValue()

        val totals = db.saleQueries.historyTotals(
            tenantId, null, folio, dateFrom, dateTo, statusName,
        ).executeAsOne()

        val totalCount = totals.total_count
        // Ceiling division with an empty result still counting as one page: 41 sales gives (41 +
        // 19) / 20 = 3 pages, and 0 sales gives 1.
        val totalPages = if (totalCount == 0L) 1 else ((totalCount + PAGE_SIZE - 1) / PAGE_SIZE).toInt()
        // Keeps the page inside 0 until the last page, so with 3 pages a request for page 7
        // becomes 2 and page -1 becomes 0; the offset is then computed as a Long from this value,
        // for example page 2 skips 40 rows.
        val safePage = page.coerceIn(0, totalPages - 1)

        val rows = db.saleQueries.selectHistoryPage(
            tenantId,
            null,
            folio,
            dateFrom,
            dateTo,
            statusName,
            PAGE_SIZE.toLong(),
            safePage.toLong() * PAGE_SIZE,
        ).executeAsList()

        // page and pageSize report the clamped page and PAGE_SIZE, not the caller's arguments.
        return SalesPage(
            sales = rows.map { it.toDto() },
            totalCount = totalCount,
            totalCents = totals.total_cents,
            page = safePage,
            pageSize = PAGE_SIZE,
        )
    }

    /**
     * toSet collapses any repeated id, so a sale with several returns appears once.
     */
    override fun getSaleIdsWithReturns(): Set<String> =
        db.saleReturnQueries.selectSaleIdsWithReturns().executeAsList().toSet()

    override fun voidSale(saleId: String, voidedAt: String, voidReason: String, voidedByUserId: String) {
        // The status is the literal VOIDED, and saleId goes last, after the void fields.
        db.saleQueries.updateStatus(
            "VOIDED",
            voidedAt,
            voidReason,
            voidedByUserId,
            saleId,
        )
    }

    /**
     * Each call runs two more queries, so mapping a page of 20 sales adds 40 queries.
     */
    private fun Sale.toDto(): SaleDto {
        val items = db.saleItemQueries.selectBySaleId(id).executeAsList()
        // A stored method that names no PaymentMethod constant makes valueOf throw, and the whole
        // read fails.
        val payments = db.paymentQueries.selectBySaleId(id).executeAsList()
        return SaleDto(
            id = id,
            folio = folio,
            tenantId = tenant_id,
            branchId = branch_id,
            registerId = register_id,
            userId = user_id,
            status = status,
            lines = items.map { item ->
                SaleItemDto(
                    id = item.id,
                    productId = item.product_id,
                    productName = item.product_name,
                    sku = item.sku,
                    baseUnit = item.base_unit,
                    selectedUnit = item.selected_unit,
                    quantity = item.quantity,
                    quantityInBaseUnit = item.quantity_in_base,
                    unitPriceCents = item.unit_price_cents,
                    lineTotalCents = item.line_total_cents,
                    promotionId = item.promotion_id,
                    promotionName = item.promotion_name,
                    lineDiscountCents = item.line_discount_cents,
                    tierApplied = item.tier_applied,
                )
            },
            payments = payments.map { payment ->
                PaymentDto(
                    id = payment.id,
                    method = PaymentMethod.valueOf(payment.method),
                    amountCents = payment.amount_cents,
                )
            },
            subtotalCents = subtotal_cents,
            discountCents = discount_cents,
            totalCents = total_cents,
            changeCents = change_cents,
            createdAt = created_at,
            customerId = customer_id,
            syncedAt = synced_at,
            voidedAt = voided_at,
            voidReason = void_reason,
            voidedByUserId = voided_by_user_id,
        )
    }

    /**
     * The sale row is written first and the rows that carry its id come after it; the insert call
     * passes no customer, so the customer is set by a separate update.
     */
    private fun insertSaleGraph(dto: SaleDto, twr: TransactionWithoutReturn) {
        db.saleQueries.insert(
            dto.id,
            dto.folio,
            dto.tenantId,
            dto.branchId,
            dto.registerId,
            dto.userId,
            dto.status,
            dto.subtotalCents,
            dto.discountCents,
            dto.totalCents,
            dto.changeCents,
            dto.createdAt,
            dto.syncedAt,
        )
        // A null customerId skips the update and leaves the column as the insert wrote it.
        dto.customerId?.let { customerId ->
            db.saleQueries.setCustomer(customerId, dto.id)
        }

        dto.lines.forEach { line ->
            db.saleItemQueries.insert(
                line.id,
                dto.id,
                line.productId,
                line.productName,
                line.sku,
                line.baseUnit,
                line.selectedUnit,
                line.quantity,
                line.quantityInBaseUnit,
                line.unitPriceCents,
                line.lineTotalCents,
                line.promotionId,
                line.promotionName,
                line.lineDiscountCents,
                line.tierApplied,
            )
        }

        // Each payment row stores the method by its enum name, which toDto reads back with
        // valueOf, and takes the sale's createdAt as its timestamp.
        dto.payments.forEach { payment ->
            db.paymentQueries.insert(
                payment.id,
                dto.id,
                payment.method.name,
                payment.amountCents,
                dto.createdAt,
            )
        }
    }

    private companion object {
        /**
         * Fixed size for the page query and its offset, and the value reported in every SalesPage.
         */
        const val PAGE_SIZE = 20
    }
}
