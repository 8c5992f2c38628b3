/*
 * Wraps the system clock as a no-argument function that returns the current instant.
 */
package com.brarolia.pos.sync2

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

internal class ClockNowReference(private val receiver: Clock.System) : Function0<Instant> {
    override fun invoke(): Instant {
        return receiver.now()
    }
}
