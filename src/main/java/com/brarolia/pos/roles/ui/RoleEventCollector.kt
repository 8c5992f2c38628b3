/*
 * Collects dialog effects and writes each one into state holders owned by the screen. On success
 * it records the message, clears the target and pending roles, and may show a snackbar. On error
 * it keeps the editor open with the message shown and stops the saving state. On dismissal it
 * closes and resets the editor. The screen must pass in the same holders it renders from.
 */
package com.brarolia.pos.roles.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.brarolia.pos.role.state.DialogEffect
import com.brarolia.pos.shared.api.dto.RoleDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Applies the dialog effects to the screen state. */
internal class RoleEventCollector(
    private val isLoading: State<Boolean>,
    private val scope: CoroutineScope,
    private val isEditorOpen: MutableState<Boolean>,
    private val editingRole: MutableState<RoleDto?>,
    private val formError: MutableState<String?>,
    private val isSaving: MutableState<Boolean>,
    private val statusMessage: MutableState<String?>,
    private val targetRole: MutableState<RoleDto?>,
    private val pendingRole: MutableState<RoleDto?>,
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<DialogEffect> {
    override suspend fun emit(value: DialogEffect) {
        when (value) {
            is DialogEffect.ShowSuccess -> {
                statusMessage.value = value.message
                targetRole.value = null
                pendingRole.value = null
                if (isLoading.value) {
                    // Launched in its own coroutine because showSnackbar suspends until the
                    // snackbar is dismissed, which would otherwise hold up the next effect.
                    scope.launch {
                        snackbarHostState.showSnackbar(value.message)
                    }
                }
            }
            is DialogEffect.ShowError -> {
                formError.value = value.message
                // Clearing isSaving lets the user retry after a failed save.
                isSaving.value = false
            }
            is DialogEffect.DismissDialog -> {
                // Resets the form and saving state as well, so the next editor session starts
                // without a stale error.
                isEditorOpen.value = false
                editingRole.value = null
                formError.value = null
                isSaving.value = false
            }
        }
    }
}
