/*
 * Sends messages, exceptions, user context and tags to Sentry. Each call is gated by an enabled
 * flag that setEnabled changes, and while the flag is off, calls return without touching Sentry.
 */
package com.brarolia.pos.core.logging

import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.protocol.User

class SentryLogger : Logger {
    @Volatile
    private var enabled: Boolean = true

    override fun logMessage(message: String) {
        if (!enabled) return
        Sentry.captureMessage(message)
    }

    override fun logException(throwable: Throwable, withScope: Boolean) {
        if (!enabled) return
        if (withScope) {
            // With withScope, the exception is reported inside this block, after the scope's level is set to FATAL.
            Sentry.withScope { scope ->
                scope.level = SentryLevel.FATAL
                Sentry.captureException(throwable)
            }
        } else {
            Sentry.captureException(throwable)
        }
    }

    override fun setContext(tenant: String, detail: String?) {
        if (!enabled) return
        // The detail becomes the user id, so a null detail sets a user with no id; the tenant is
        // sent as a tag instead.
        val context = User()
        context.id = detail
        Sentry.setUser(context)
        Sentry.setTag("tenant", tenant)
    }

    override fun setTag(key: String, value: String) {
        if (!enabled) return
        Sentry.setTag(key, value)
    }

    /**
     * This method is not gated itself, so reporting can be turned back on after it is disabled.
     */
    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
