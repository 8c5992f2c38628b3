/*
 * Dialog outcomes: error or success messages carrying text, or a dismissal carrying none.
 */
package com.brarolia.pos.role.state

sealed class DialogEffect {
    data class ShowError(val message: String) : DialogEffect()
    data object DismissDialog : DialogEffect()
    data class ShowSuccess(val message: String) : DialogEffect()
}
