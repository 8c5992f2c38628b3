package com.brarolia.pos.onboarding

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Private, so setSeen is the only writer; starts false.
 */
private val mutableSeen = MutableStateFlow(false)

/** Indica si el diálogo de bienvenida está en pantalla. */
object OnboardingState {
    // True only while the welcome dialog is shown.
    val seen: StateFlow<Boolean> = mutableSeen.asStateFlow()

    fun setSeen(value: Boolean) { mutableSeen.value = value }
}
