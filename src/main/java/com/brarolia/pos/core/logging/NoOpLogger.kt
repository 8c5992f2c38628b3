/*
 * Implements Logger with every method doing nothing; DelegatingLogger uses it as its delegate
 * until setDelegate is called.
 */
package com.brarolia.pos.core.logging

object NoOpLogger : Logger {
    override fun logMessage(message: String) = Unit
    override fun logException(throwable: Throwable, withScope: Boolean) = Unit
    override fun setContext(tenant: String, detail: String?) = Unit
    override fun setTag(key: String, value: String) = Unit
    override fun setEnabled(enabled: Boolean) = Unit
}
