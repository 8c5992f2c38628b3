package com.brarolia.pos.core.logging

import io.a.G
import io.a.aQ
import io.a.aW
import io.a.bq
import io.a.k.D

class SentryLogger : Logger {
    /**
     * While false, every call is dropped except setEnabled, so reporting can be turned back on.
     */
    @Volatile
    private var enabled: Boolean = true

    override fun logMessage(message: String) {
        if (!enabled) return
        aW.b(message)
    }

    override fun logException(throwable: Throwable, withScope: Boolean) {
        if (!enabled) return
        if (withScope) {
            // With withScope, the exception is reported inside this block, after scope.a(bq.e).
            aW.a(aQ { scope: G ->
                scope.a(bq.e)
                aW.a(throwable)
            })
        } else {
            aW.a(throwable)
        }
    }

    override fun setContext(tenant: String, detail: String?) {
        if (!enabled) return
        val context = D()
        context.b(detail)
        aW.a(context)
        aW.a("tenant", tenant)
    }

    override fun setTag(key: String, value: String) {
        if (!enabled) return
        aW.a(key, value)
    }

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
