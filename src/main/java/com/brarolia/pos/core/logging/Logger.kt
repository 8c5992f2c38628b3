/*
 * Defines the logging contract; logException defaults withScope to false, so callers may leave it
 * out.
 */
package com.brarolia.pos.core.logging

interface Logger {
    fun logMessage(message: String)
    fun logException(throwable: Throwable, withScope: Boolean = false)
    fun setContext(tenant: String, detail: String?)
    fun setTag(key: String, value: String)
    fun setEnabled(enabled: Boolean)
}
