/*
 * A serializable update description holding the version, notes, publish time, an optional Windows
 * artifact and a minimum supported version. Every field except the version has a default.
 */
package com.brarolia.pos.core.update

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class UpdateManifest(
    val version: String,
    val notes: String = "",
    val publishedAt: String = "",
    val windows: UpdateArtifact? = null,
    val minSupportedVersion: String = "",
) {
    companion object {
        /**
         * Ignores unknown keys so that manifests with extra fields still decode instead of
         * throwing.
         */
        internal val json = Json {
            ignoreUnknownKeys = true
        }
    }
}
