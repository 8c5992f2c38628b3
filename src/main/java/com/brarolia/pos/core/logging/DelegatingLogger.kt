/*
 * Forwards every Logger call to one swappable delegate, which starts as NoOpLogger, so calls made
 * before setDelegate are silently dropped.
 */
package com.brarolia.pos.core.logging

object DelegatingLogger : Logger {
    /**
     * Volatile so that a delegate set on one thread is seen by callers on other threads.
     */
    @Volatile
    private var delegate: Logger = NoOpLogger

    @JvmStatic
    fun setDelegate(logger: Logger) {
        delegate = logger
    }

    override fun logMessage(message: String) {
        delegate.logMessage(message)
    }

    override fun logException(throwable: Throwable, withScope: Boolean) {
        delegate.logException(throwable, withScope)
    }

    override fun setContext(tenant: String, detail: String?) {
        delegate.setContext(tenant, detail)
    }

    override fun setTag(key: String, value: String) {
        delegate.setTag(key, value)
    }

    override fun setEnabled(enabled: Boolean) {
        delegate.setEnabled(enabled)
    }
}
