/*
 * Counts sync uploads and tracks how old the data is, publishing the figures as logger tags.
 * recordDataAge and recordFailed only update volatile fields. reportSnapshot copies those fields
 * into a Snapshot and sets the upload tags, while recordMaxDataAge sets its own tags at once on
 * each new maximum.
 */
package com.brarolia.pos.core.logging

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class SyncTelemetry(
    private val logger: Logger,
    private val clock: () -> Instant = { Clock.System.now() }
) {
    @Volatile
    private var accepted: Long = 0L
    @Volatile
    private var failed: Long = 0L
    @Volatile
    private var lastTimeToSyncMs: Long? = null
    @Volatile
    private var maxTimeToSyncMs: Long? = null
    @Volatile
    private var maxDataAgeMs: Long? = null
    @Volatile
    private var maxDataAgeScreen: String? = null

    companion object

    fun recordDataAge(snapshotAtUtc: String?) {
        // Counts the upload as accepted even when the timestamp is missing or unparsable, because
        // the checks that return come after this line.
        accepted++
        val snapshot = snapshotAtUtc?.let {
            runCatching { Instant.parse(it) }.getOrNull()
        }
        if (snapshot == null) return

        // Example: a clock at 12000 ms and a snapshot at 7000 ms give 5000 ms; a snapshot in the
        // future gives a negative age, which is ignored.
        val ageMs = (clock().toEpochMilliseconds() - snapshot.toEpochMilliseconds())
        if (ageMs < 0) return

        lastTimeToSyncMs = ageMs
        // A null max counts as -1, so the first non-negative age always becomes the max.
        if (ageMs > (maxTimeToSyncMs ?: -1L)) maxTimeToSyncMs = ageMs
    }

    fun recordFailed(count: Int = 1) {
        // Zero or negative counts are ignored, so the failed total never decreases.
        if (count <= 0) return
        failed += count.toLong()
    }

    fun recordMaxDataAge(screen: String, ageMs: Long?) {
        if (ageMs == null || ageMs < 0) return
        if (ageMs > (maxDataAgeMs ?: -1L)) {
            maxDataAgeMs = ageMs
            maxDataAgeScreen = screen
            maxDataAgeMs?.let { logger.setTag("data_age_max_ms", it.toString()) }
            maxDataAgeScreen?.let { logger.setTag("data_age_max_screen", it) }
        }
    }

    fun reportSnapshot() {
        val snapshot = Snapshot(accepted = accepted, failed = failed, lastTimeToSyncMs = lastTimeToSyncMs, maxTimeToSyncMs = maxTimeToSyncMs, maxDataAgeMs = maxDataAgeMs, maxDataAgeScreen = maxDataAgeScreen)
        logger.setTag("sync_upload_ok", snapshot.accepted.toString())
        logger.setTag("sync_upload_fail", snapshot.failed.toString())
        snapshot.uploadSuccessRate()?.let { logger.setTag("sync_upload_rate", "$it%") }
        snapshot.lastTimeToSyncMs?.let { logger.setTag("sync_time_to_sync_ms", it.toString()) }
        snapshot.maxTimeToSyncMs?.let { logger.setTag("sync_time_to_sync_max_ms", it.toString()) }
    }

    data class Snapshot(
        val accepted: Long = 0,
        val failed: Long = 0,
        val lastTimeToSyncMs: Long? = null,
        val maxTimeToSyncMs: Long? = null,
        val maxDataAgeMs: Long? = null,
        val maxDataAgeScreen: String? = null
    ) {
        fun uploadSuccessRate(): Int? {
            // Example: 3 accepted and 1 failed give 300 / 4 = 75, with integer division
            // truncating; with no uploads the rate is null and no rate tag is set.
            val total = if (accepted + failed > 0) accepted + failed else null
            return total?.let { ((accepted * 100) / it).toInt() }
        }
    }
}
