/*
 * A serializable record of one download: its URL, expected SHA-256 digest and byte size.
 */
package com.brarolia.pos.core.update

import kotlinx.serialization.Serializable

@Serializable
data class UpdateArtifact(
    val url: String,
    val sha256: String,
    val sizeBytes: Long = 0,
)
