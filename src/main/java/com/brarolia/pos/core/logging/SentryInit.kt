package com.brarolia.pos.core.logging

import io.sentry.Sentry
import io.sentry.SentryOptions

object SentryInit {
fun initialize() {
    // A blank DSN leaves error reporting off.
    val dsn = ""
    // Returns before any configuration, so Sentry.init is never called while dsn is blank.
    if (dsn.isBlank()) return

    val configuration: (SentryOptions) -> Unit = { options ->
        options.dsn = dsn
        options.environment = "production"
        options.release = "enaro-desktop@1.3.0"
        options.tracesSampleRate = 0.1
        options.isSendDefaultPii = false
        options.isDebug = false
        // Clears fields of the event before it is sent.
        options.beforeSend = SentryOptions.BeforeSendCallback { event, hint ->
            event.user?.apply {
                // Runs only when user is non-null, otherwise the event passes unchanged.
                email = null
                ipAddress = null
                username = null
            }
            // Always returns the event, so this callback never drops one.
            event
        }
    }
    Sentry.init(configuration)
}
}
