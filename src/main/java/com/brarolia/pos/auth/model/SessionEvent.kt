package com.brarolia.pos.auth.model

/**
 * A one-shot session event the user should see as a notice.
 */
sealed interface SessionEvent {
    /** The session was revoked; carries the other device's label, if known. */
    data class SessionRevokedNotice(val deviceLabel: String?) : SessionEvent

    /** Notice about the Free plan's device limit. */
    data object ShowFreeDeviceNotice : SessionEvent

    /** The session was closed. */
    data object LoggedOut : SessionEvent
}
