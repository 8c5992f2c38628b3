package com.brarolia.pos.sync

import com.brarolia.pos.shared.api.dto.CashCloseSummaryDto
import com.brarolia.pos.shared.api.dto.CashRegisterCloseDto

/**
 * Cash-close (arqueo / corte de caja) persistence contract.
 */
interface CashCloseRepository {
    fun findRegisterClose(branchId: String, registerId: String): CashRegisterCloseDto?
    suspend fun countOpenRegisters(branchId: String, registerId: String): Int
    /**
     * The bounds are epoch seconds passed as Int, unlike the string timestamps taken by
     * closeRegister.
     */
    suspend fun sumCashMovements(branchId: String, registerId: String, fromEpochSeconds: Int, toEpochSeconds: Int): Long
    fun summarizeCashClose(branchId: String, registerId: String): CashCloseSummaryDto
    /**
     * Stores one close whose totals, difference and status are all computed by the caller,
     * together with its movement records.
     */
    fun closeRegister(
        branchId: String,
        registerId: String,
        closedByUserId: String,
        openedByUserId: String,
        openedAt: String,
        closedAt: String,
        currency: String,
        note: String?,
        expectedCashCents: Long,
        countedCashCents: Long,
        cashInCents: Long,
        cashOutCents: Long,
        salesCents: Long,
        refundsCents: Long,
        transactionCount: Int,
        countsJson: String,
        movements: List<CloseMovementRecord>,
        openingCashCents: Long,
        withdrawalsCents: Long,
        depositsCents: Long,
        movementCount: Int,
        differenceCents: Long,
        status: String,
        closeId: String,
    ): CashRegisterCloseDto
    /**
     * Null when no close has this id.
     */
    fun getRegisterClose(closeId: String): CashRegisterCloseDto?
}
