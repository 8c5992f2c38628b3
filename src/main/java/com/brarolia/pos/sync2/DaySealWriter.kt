/*
 * Stores a server-issued seal locally: a row for the date and register is inserted when absent,
 * then updated with the server's values.
 */
package com.brarolia.pos.sync2

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.DaySealDto

/**
 * Applies a server-issued DaySeal to the local read-model cache.
 * Returns false when no tenant id is available locally.
 */
class DaySealWriter(
    private val database: EnaroDb,
) {
    fun applyServerSeal(seal: DaySealDto): Boolean {
        // Without a local tenant id nothing is written and false is returned.
        val tenantId = SyncHelper.getTenantId(database) ?: return false
        val sealStatus = if (seal.sealed) "SEALED" else "INCOMPLETE"
        database.daySealQueries.insertFromServerIfAbsent(
            seal.businessDate,
            seal.registerId,
            seal.branchId,
            tenantId,
            seal.closeId,
            sealStatus,
            seal.sealedAt,
            seal.verifiedAt,
            seal.documentsExpected,
            seal.documentsPresent,
            seal.updatedAt,
        )
        // The update matches on business date and register id and does not touch tenant id, so an
        // existing row keeps its tenant.
        database.daySealQueries.updateFromServer(
            seal.branchId,
            seal.closeId,
            sealStatus,
            seal.sealedAt,
            seal.verifiedAt,
            seal.documentsExpected,
            seal.documentsPresent,
            seal.updatedAt,
            seal.businessDate,
            seal.registerId,
        )
        return true
    }
}
