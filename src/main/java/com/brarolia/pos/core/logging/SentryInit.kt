package com.brarolia.pos.core.logging

import io.a.aW
import io.a.aZ
import io.a.bi
import io.a.bz
import io.a.y

fun initialize() {
    // A blank DSN leaves error reporting off.
    val dsn = ""
    // Returns before any configuration, so aW.a is never called while dsn is blank.
    if (dsn.isBlank()) return

    val configuration: (bz) -> Unit = { options ->
        options.a(dsn)
        options.c("production")
        options.b("enaro-desktop@1.3.0")
        options.a(0.1)
        options.b(false)
        options.a(false)
        // Clears fields of the event before it is sent.
        options.a { event: bi, hint: y ->
            (event as aZ).m()?.apply {
                // Runs only when m() is non-null, otherwise the event passes unchanged.
                a(null)
                c(null)
                d(null)
            }
            // Always returns the event, so this callback never drops one.
            event
        }
    }
    aW.a(configuration)
}
