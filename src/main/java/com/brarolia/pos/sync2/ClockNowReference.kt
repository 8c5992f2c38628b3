package com.brarolia.pos.sync2

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * A callable for Clock.System.now(). Each invoke reads a fresh instant from the receiver.
 */
internal class ClockNowReference(receiver: Clock.System) : FunctionReferenceImpl(
    0,
    receiver,
    Clock.System::class.java,
    "now",
    "now()Lkotlinx/datetime/Instant;",
    0
), Function0<Instant> {
    override fun invoke(): Instant {
        return (this.receiver as Clock.System).now()
    }
}
