/*
 * Wraps SeenTimeGuard as a (Long) -> Unit function; each call stores the value through
 * writeSeenTime.
 */
package com.brarolia.pos.di

import com.brarolia.pos.core.license.SeenTimeGuard

class TimestampSetterReference(private val guard: SeenTimeGuard) : (Long) -> Unit {
    fun writeTimestamp(value: Long) {
        guard.writeSeenTime(value)
    }

    override fun invoke(value: Long) {
        writeTimestamp(value)
    }
}
