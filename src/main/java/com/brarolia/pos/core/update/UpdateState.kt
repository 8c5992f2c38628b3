/*
 * Models four update phases: idle, an offered manifest, download progress, or a failure message.
 */
package com.brarolia.pos.core.update

sealed interface UpdateState {
    data object Idle : UpdateState
    data class Available(val manifest: UpdateManifest) : UpdateState
    data class Downloading(val fraction: Float) : UpdateState
    data class Failed(val message: String) : UpdateState
}
