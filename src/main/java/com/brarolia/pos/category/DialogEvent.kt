/*
 * Dialog events: show a success or error message, or dismiss, which carries no data.
 */
package com.brarolia.pos.category

sealed class DialogEvent {
    data class ShowSuccess(val message: String) : DialogEvent()
    data class ShowError(val message: String) : DialogEvent()
    data object DismissDialog : DialogEvent()
}
