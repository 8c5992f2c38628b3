/*
 * Reads a register's open shift or its last closed shift, and opens a new cash shift; both lookups
 * return null when no row matches.
 */
package com.brarolia.pos.sync

import com.brarolia.pos.shared.api.dto.CajaShiftDto

interface CajaShiftRepository {
    fun getOpenShift(branchId: String, registerId: String): CajaShiftDto?
    fun getLastClosedShift(branchId: String, registerId: String): CajaShiftDto?
    fun openShift(
        tenantId: String,
        branchId: String,
        registerId: String,
        cashierUserId: String,
        cashierName: String,
        openingFundCents: Long,
        businessDate: String,
    ): CajaShiftDto
}
