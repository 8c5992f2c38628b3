package com.brarolia.pos.sync

/** Toma el lock de sesión de caja en el servidor. */
interface CajaSessionClaimer {
    /**
     * The result is a DeviceLockState; the HTTP version turns request failures into Unavailable
     * instead of throwing.
     */
    suspend fun claimSession(evict: Boolean): DeviceLockState
}
