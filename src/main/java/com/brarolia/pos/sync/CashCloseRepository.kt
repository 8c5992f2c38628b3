package com.brarolia.pos.sync

import com.brarolia.pos.shared.api.dto.CashCloseSummaryDto
import com.brarolia.pos.shared.api.dto.CashRegisterCloseDto

/**
 * Cash-close (arqueo / corte de caja) persistence contract.
 */
interface CashCloseRepository {
    fun findRegisterClose(branchId: String, registerId: String): CashRegisterCloseDto?
    /** Number of the branch's stored closes. */
    fun countOpenRegisters(branchId: String, registerId: String?): Long
    /** A page of the branch's stored closes, newest first, starting at row [offset]. */
    fun sumCashMovements(branchId: String, registerId: String?, limit: Int, offset: Int): List<CashRegisterCloseDto>
    fun summarizeCashClose(branchId: String, registerId: String): CashCloseSummaryDto
    /**
     * Stores one close whose totals, difference and status are all computed by the caller,
     * and queues its CASH_REGISTER_CLOSED event.
     */
    fun closeRegister(
        id: String,
        turnNumber: String,
        branchId: String,
        registerId: String,
        cashierId: String,
        tenantId: String,
        openedAt: String,
        closedAt: String,
        cashTheoreticalCents: Long,
        cashCountedCents: Long,
        differenceCents: Long,
        totalCardCents: Long,
        totalTransferCents: Long,
        totalGeneralCents: Long,
        saleCount: Int,
        notes: String?,
        saleIds: List<String>,
        refundsCashCents: Long,
        refundsCardCents: Long,
        refundsTransferCents: Long,
        refundsCount: Int,
        openingFundCents: Long,
        shiftId: String?,
        businessDate: String?,
    ): CashRegisterCloseDto
    /**
     * Null when no close has this id.
     */
    fun getRegisterClose(closeId: String): CashRegisterCloseDto?
}
