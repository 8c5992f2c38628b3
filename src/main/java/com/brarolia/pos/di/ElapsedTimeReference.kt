/*
 * Wraps SeenTimeGuard as a no-argument function that returns currentEpochSeconds on each call.
 */
package com.brarolia.pos.di

import com.brarolia.pos.core.license.SeenTimeGuard

class ElapsedTimeReference(private val guard: SeenTimeGuard) : () -> Long {
    fun readElapsed(): Long = guard.currentEpochSeconds()

    override fun invoke(): Long = readElapsed()
}
