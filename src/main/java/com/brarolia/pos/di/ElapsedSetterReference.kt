/*
 * Wraps SeenTimeGuard as a (Long) -> Unit function; each invocation passes the value to observe.
 */
package com.brarolia.pos.di

import com.brarolia.pos.core.license.SeenTimeGuard

class ElapsedSetterReference(private val guard: SeenTimeGuard) : (Long) -> Unit {
    fun writeElapsed(value: Long) {
        guard.observe(value)
    }

    override fun invoke(value: Long) {
        writeElapsed(value)
    }
}
