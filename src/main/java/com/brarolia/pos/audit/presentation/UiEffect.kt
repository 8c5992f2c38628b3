/*
 * One-off messages or a dialog dismissal for the user interface to act on.
 */
package com.brarolia.pos.audit.presentation

sealed class UiEffect {
    data class ShowError(val message: String) : UiEffect()
    data class ShowSuccess(val message: String) : UiEffect()
    data object DismissDialog : UiEffect()
}
