package com.brarolia.pos.core.license

import com.brarolia.pos.db.EnaroDb
import kotlinx.datetime.Clock

/**
 * A licence clock that never runs behind the latest time seen (a signed issue time, an earlier
 * reading), so setting the system clock back can't stretch a licence. Kept in `app_metadata`.
 */
class SeenTimeGuard(
    private val database: EnaroDb,
    private val systemEpochSeconds: () -> Long = { Clock.System.now().epochSeconds },
) {
    private fun seenTime(): Long =
        runCatching { database.appMetadataQueries.selectByKey(KEY).executeAsOneOrNull()?.toLongOrNull() }.getOrNull() ?: 0L

    fun currentEpochSeconds(): Long = maxOf(systemEpochSeconds(), seenTime())

    /** Raises the seen time to [epochSeconds] if that is later. */
    fun observe(epochSeconds: Long) {
        if (epochSeconds > seenTime()) writeSeenTime(epochSeconds)
    }

    fun writeSeenTime(epochSeconds: Long) {
        database.appMetadataQueries.upsert(KEY, epochSeconds.toString())
    }

    companion object {
        const val KEY = "license.seen_time"
    }
}
