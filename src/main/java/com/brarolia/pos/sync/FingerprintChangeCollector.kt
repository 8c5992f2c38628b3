package com.brarolia.pos.sync

import app.cash.sqldelight.Query
import com.brarolia.pos.db.PendingFingerprint
import kotlinx.coroutines.flow.FlowCollector

/**
 * SQLDelight re-emits a fingerprint query after writes in the same table. Emit only queue growth
 * or a newer entry; the first fingerprint only sets the baseline.
 */
internal class FingerprintChangeCollector(
    private val downstream: FlowCollector<Unit>,
) : FlowCollector<Query<PendingFingerprint>> {
    /**
     * Null until the first emission, which only records the baseline.
     */
    private var lastFingerprint: PendingFingerprint? = null

    override suspend fun emit(value: Query<PendingFingerprint>) {
        val fingerprint = value.executeAsOne()
        val previous = lastFingerprint
        lastFingerprint = fingerprint
        if (
            previous != null &&
            (fingerprint.count > previous.count || fingerprint.newest > previous.newest)
        ) {
            // A shrink or an unchanged fingerprint emits nothing. For example, count 5 to 4 after
            // a send stays silent.
            downstream.emit(Unit)
        }
    }
}
