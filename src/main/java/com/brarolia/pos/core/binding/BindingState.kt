package com.brarolia.pos.core.binding

/**
 * Result of checking a tenant id against this device's binding.
 */
sealed interface BindingState {
    /** Nothing bound yet — the next successful login will bind this device. */
    data object FirstUse : BindingState

    /** The device is bound to this exact tenant. */
    data object Bound : BindingState

    /** The device is bound to a DIFFERENT tenant. */
    data class Mismatch(val boundBusinessName: String) : BindingState
}
