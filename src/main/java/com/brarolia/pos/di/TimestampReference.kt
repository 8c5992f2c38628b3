/*
 * Wraps SeenTimeGuard as a no-argument function that returns currentEpochSeconds each time it is
 * called.
 */
package com.brarolia.pos.di

import com.brarolia.pos.core.license.SeenTimeGuard

class TimestampReference(private val guard: SeenTimeGuard) : () -> Long {
    fun readTimestamp(): Long = guard.currentEpochSeconds()

    override fun invoke(): Long = readTimestamp()
}
