/*
 * Summarizes the sales and refunds not yet tied to a close for one branch and register, and
 * records a close with its outbound event in one transaction. summarizeCashClose only reads: the
 * previous close and per-method totals. closeRegister stores the close row, stamps sales, refunds
 * and an optional shift with the close id, and queues a CASH_REGISTER_CLOSED event. The read
 * methods map stored rows through toDto, which recomputes the average ticket from stored totals,
 * since no average column is written.
 */
package com.brarolia.pos.sync

import com.brarolia.pos.db.Cash_register_close
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.CashCloseEventEnvelopeDto
import com.brarolia.pos.shared.api.dto.CashCloseSummaryDto
import com.brarolia.pos.shared.api.dto.CashRegisterCloseDto
import com.brarolia.pos.shared.api.dto.CashRegisterCloseRequest
import kotlin.uuid.Uuid
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * Every write in closeRegister goes through this single EnaroDb inside one db.transaction.
 */
class SqlCashRegisterCloseRepository(
    private val db: EnaroDb,
) : CashCloseRepository {

    /**
     * Reused by each closeRegister call to encode the close event envelope.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Only reads; its fields line up with the amounts closeRegister accepts, and saleIds lists the
     * sales in the open period.
     */
    override fun summarizeCashClose(branchId: String, registerId: String): CashCloseSummaryDto {
        val lastClose = db.cashRegisterCloseQueries
            .selectLastClose(branchId, registerId)
            .executeAsOneOrNull()

        // With no earlier close, the period starts at the Unix epoch, so a register's first
        // summary covers all of its unclosed history.
        val openedAt = lastClose?.closed_at ?: "1970-01-01T00:00:00Z"
        // The end time is the current instant, so two summaries taken moments apart differ in
        // closedAt even when their totals match.
        val closedAt = Clock.System.now().toString()

        // Each method total stays 0 when the query returns no row for that method.
        var cashTotal = 0L
        var cardTotal = 0L
        var transferTotal = 0L

        // Each row holds one payment method's summed cents. Rows for methods other than CASH, CARD
        // and TRANSFER fall through the when and are left out of every total, grandTotal included.
        // A repeated method would overwrite, not add.
        db.paymentQueries
            .sumByMethodForUnclosedSales(branchId, registerId)
            .executeAsList()
            .forEach { row ->
                when (row.method) {
                    "CASH" -> cashTotal = row.total_cents
                    "CARD" -> cardTotal = row.total_cents
                    "TRANSFER" -> transferTotal = row.total_cents
                }
            }

        // Example: cash 12000, card 5000 and transfer 3000 give a grandTotal of 20000 cents.
        val grandTotal = cashTotal + cardTotal + transferTotal

        val salesCount = db.saleQueries
            .countUnclosedSales(branchId, registerId)
            .executeAsOne()
            .toInt()

        // Integer division truncates, so 20000 cents over 3 sales gives 6666. With zero sales the
        // average is 0, which avoids a division by zero.
        val averageTicketCents = if (salesCount > 0) (grandTotal / salesCount) else 0L

        // The ids of the sales the summary covers.
        val saleIds = db.saleQueries
            .selectUnclosedSaleIds(branchId, registerId)
            .executeAsList()

        // Refunds summary
        var refundsCashTotal = 0L
        // Refund totals follow the same pattern, keyed on refund_method. They are kept apart from
        // payment totals, so grandTotal and the average ticket are not reduced by refunds.
        var refundsCardTotal = 0L
        var refundsTransferTotal = 0L

        db.saleReturnQueries
            .sumUnclosedRefundsByMethod(branchId, registerId)
            .executeAsList()
            .forEach { row ->
                when (row.refund_method) {
                    "CASH" -> refundsCashTotal = row.total
                    "CARD" -> refundsCardTotal = row.total
                    "TRANSFER" -> refundsTransferTotal = row.total
                }
            }

        // Counts unclosed refunds across all methods, including methods that were dropped from the
        // refund totals above.
        val refundsCount = db.saleReturnQueries
            .countUnclosed(branchId, registerId)
            .executeAsOne()
            .toInt()

        return CashCloseSummaryDto(
            openedAt = openedAt,
            closedAt = closedAt,
            cashTotalCents = cashTotal,
            cardTotalCents = cardTotal,
            transferTotalCents = transferTotal,
            grandTotalCents = grandTotal,
            salesCount = salesCount,
            averageTicketCents = averageTicketCents,
            saleIds = saleIds,
            refundsCashCents = refundsCashTotal,
            refundsCardCents = refundsCardTotal,
            refundsTransferCents = refundsTransferTotal,
            refundsCount = refundsCount,
        )
    }

    /**
     * Stores exactly the figures the caller passes. It recomputes nothing from sales and does not
     * check the amounts against the sales it stamps.
     */
    override fun closeRegister(
        id: String,
        folio: String,
        branchId: String,
        registerId: String,
        userId: String,
        tenantId: String,
        openedAt: String,
        closedAt: String,
        cashTheoreticalCents: Long,
        cashCountedCents: Long,
        cashDifferenceCents: Long,
        cardTotalCents: Long,
        transferTotalCents: Long,
        grandTotalCents: Long,
        salesCount: Int,
        notes: String?,
        saleIds: List<String>,
        refundsCashTotalCents: Long,
        refundsCardTotalCents: Long,
        refundsTransferTotalCents: Long,
        refundsCount: Int,
        openingFundCents: Long,
        shiftId: String?,
        businessDate: String?,
    ): CashRegisterCloseDto {
        // now is written as created_at on the close row, on the shift update and on the queued
        // event. The envelope's occurredAt uses the caller's closedAt instead.
        val now = Clock.System.now().toString()
        // The event id is separate from the close id and is shared by the envelope and the queue
        // row.
        val eventId = Uuid.random().toString()

        // saleIds travel only in the event payload; the close row has no column for them.
        val payload = CashRegisterCloseRequest(
            id = id,
            folio = folio,
            branchId = branchId,
            registerId = registerId,
            userId = userId,
            openedAt = openedAt,
            closedAt = closedAt,
            cashTheoreticalCents = cashTheoreticalCents,
            cashCountedCents = cashCountedCents,
            cashDifferenceCents = cashDifferenceCents,
            cardTotalCents = cardTotalCents,
            transferTotalCents = transferTotalCents,
            grandTotalCents = grandTotalCents,
            salesCount = salesCount,
            notes = notes,
            saleIds = saleIds,
            refundsCashTotalCents = refundsCashTotalCents,
            refundsCardTotalCents = refundsCardTotalCents,
            refundsTransferTotalCents = refundsTransferTotalCents,
            refundsCount = refundsCount,
            openingFundCents = openingFundCents,
            shiftId = shiftId,
            businessDate = businessDate,
        )

        val envelope = CashCloseEventEnvelopeDto(
            eventId = eventId,
            tenantId = tenantId,
            occurredAt = closedAt,
            payload = payload,
        )

        // Encoding happens before the transaction, so a serialization failure throws before any
        // row is written.
        val payloadStr = json.encodeToString(CashCloseEventEnvelopeDto.serializer(), envelope)

        // The close row, the sale and refund stamping, the shift close and the queued event commit
        // together. If any statement throws, the transaction rolls back, so a close is never
        // stored without its event.
        db.transaction {
            db.cashRegisterCloseQueries.insert(
                id = id,
                folio = folio,
                user_id = userId,
                register_id = registerId,
                branch_id = branchId,
                opened_at = openedAt,
                closed_at = closedAt,
                cash_theoretical_cents = cashTheoreticalCents,
                cash_counted_cents = cashCountedCents,
                cash_difference_cents = cashDifferenceCents,
                card_total_cents = cardTotalCents,
                transfer_total_cents = transferTotalCents,
                grand_total_cents = grandTotalCents,
                sales_count = salesCount.toLong(),
                refunds_cash_total_cents = refundsCashTotalCents,
                refunds_card_total_cents = refundsCardTotalCents,
                refunds_transfer_total_cents = refundsTransferTotalCents,
                refunds_count = refundsCount.toLong(),
                opening_fund_cents = openingFundCents,
                shift_id = shiftId,
                business_date = businessDate,
                notes = notes,
                created_at = now,
            )

            // This takes branch and register rather than the saleIds list, so the query decides at
            // commit time which sales get stamped.
            db.saleQueries.updateCashCloseId(id, branchId, registerId)
            db.saleReturnQueries.assignCashClose(id, branchId, registerId)
            // A null shiftId leaves shifts untouched.
            if (shiftId != null) {
                db.cajaShiftQueries.closeShift(closedAt, id, now, shiftId)
            }

            // Writes the same values as SqlOutboxRepository.enqueue (PENDING, 0 retries, 10 max),
            // but inside this transaction.
            db.eventQueueQueries.insert(
                id = eventId,
                tenant_id = tenantId,
                event_type = "CASH_REGISTER_CLOSED",
                payload = payloadStr,
                status = "PENDING",
                retry_count = 0,
                max_retries = 10,
                created_at = now,
            )
        }

        // Computed the same way as toDto, so the returned DTO matches what findRegisterClose or
        // getRegisterClose later read back.
        val storedSalesCount = salesCount
        val averageTicketCents = if (storedSalesCount > 0) grandTotalCents / storedSalesCount else 0L

        return CashRegisterCloseDto(
            id = id,
            folio = folio,
            branchId = branchId,
            registerId = registerId,
            userId = userId,
            openedAt = openedAt,
            closedAt = closedAt,
            cashTheoreticalCents = cashTheoreticalCents,
            cashCountedCents = cashCountedCents,
            cashDifferenceCents = cashDifferenceCents,
            cardTotalCents = cardTotalCents,
            transferTotalCents = transferTotalCents,
            grandTotalCents = grandTotalCents,
            salesCount = storedSalesCount,
            averageTicketCents = averageTicketCents,
            notes = notes,
            createdAt = now,
            refundsCashTotalCents = refundsCashTotalCents,
            refundsCardTotalCents = refundsCardTotalCents,
            refundsTransferTotalCents = refundsTransferTotalCents,
            refundsCount = refundsCount,
            openingFundCents = openingFundCents,
            shiftId = shiftId,
            businessDate = businessDate,
        )
    }

    /**
     * Returns the same latest-close row that summarizeCashClose uses as its period start.
     */
    override fun findRegisterClose(branchId: String, registerId: String): CashRegisterCloseDto? =
        db.cashRegisterCloseQueries.selectLastClose(branchId, registerId).executeAsOneOrNull()?.toDto()

    /**
     * Pages stored closes for a branch. registerId may be null and is passed through as is; limit
     * and offset are widened to Long for the query.
     */
    override fun sumCashMovements(branchId: String, registerId: String?, limit: Int, offset: Int): List<CashRegisterCloseDto> =
        db.cashRegisterCloseQueries.selectByBranchAndRegister(branchId, register_id = registerId, limit = limit.toLong(), offset = offset.toLong())
            .executeAsList().map { it.toDto() }

    override fun getRegisterClose(id: String): CashRegisterCloseDto? =
        db.cashRegisterCloseQueries.selectById(id).executeAsOneOrNull()?.toDto()

    /**
     * Counts stored close rows for the branch, with a possibly null registerId passed through.
     */
    override fun countOpenRegisters(branchId: String, registerId: String?): Long =
        db.cashRegisterCloseQueries.countByBranchAndRegister(branchId, register_id = registerId).executeAsOne()

    companion object {
        // The average ticket is derived on read, truncated, and is 0 when there are no sales.
        // sales_count and refunds_count are narrowed from Long to Int.
        private fun Cash_register_close.toDto(): CashRegisterCloseDto {
            val countInt = sales_count.toInt()
            val avgCents = if (countInt > 0) grand_total_cents / countInt else 0L
            return CashRegisterCloseDto(
                id = id,
                folio = folio,
                branchId = branch_id,
                registerId = register_id,
                userId = user_id,
                openedAt = opened_at,
                closedAt = closed_at,
                cashTheoreticalCents = cash_theoretical_cents,
                cashCountedCents = cash_counted_cents,
                cashDifferenceCents = cash_difference_cents,
                cardTotalCents = card_total_cents,
                transferTotalCents = transfer_total_cents,
                grandTotalCents = grand_total_cents,
                salesCount = countInt,
                averageTicketCents = avgCents,
                notes = notes,
                createdAt = created_at,
                refundsCashTotalCents = refunds_cash_total_cents,
                refundsCardTotalCents = refunds_card_total_cents,
                refundsTransferTotalCents = refunds_transfer_total_cents,
                refundsCount = refunds_count.toInt(),
                openingFundCents = opening_fund_cents,
                shiftId = shift_id,
                businessDate = business_date,
            )
        }
    }
}
