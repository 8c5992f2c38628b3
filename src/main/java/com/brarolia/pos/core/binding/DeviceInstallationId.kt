package com.brarolia.pos.core.binding

import com.brarolia.pos.db.EnaroDb
import kotlin.uuid.Uuid

/**
 * Stable anonymous id for this CAJA installation, persisted in `app_metadata`
 * under `device.installation_id`. Generated once on first read and then reused.
 * 100% offline — no network involved.
 */
class DeviceInstallationId(private val database: EnaroDb) {

    /**
     * Returns the installation id, generating and persisting it on first use.
     */
    fun installationId(): String {
        val existing = database.appMetadataQueries.selectByKey(KEY).executeAsOneOrNull()
        if (existing != null) return existing

        // Generated only when no row exists; after the upsert every call returns this stored
        // value, so the derived caja code stays fixed for the install.
        val fresh = Uuid.random().toString()
        database.appMetadataQueries.upsert(KEY, fresh)
        return fresh
    }

    companion object {
        const val KEY = "device.installation_id"
    }
}
