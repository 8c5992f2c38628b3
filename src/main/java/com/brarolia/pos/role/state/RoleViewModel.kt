/*
 * Keeps the role list's screen state and one-shot dialog effects, turning each RoleAction into a
 * repository call launched on the supplied scope. The list lives in a StateFlow that starts as
 * loading and becomes loaded or error on each reload. Create, update and delete send their outcome
 * through a buffered channel and reload the list on success. Nothing loads on construction, so the
 * list stays in loading until a LoadRoles intent arrives.
 */
package com.brarolia.pos.role.state

import com.brarolia.pos.role.repository.RoleRepository
import com.brarolia.pos.shared.api.dto.CreateRoleRequest
import com.brarolia.pos.shared.api.dto.UpdateRoleRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class RoleViewModel(
    private val repository: RoleRepository,
    scope: CoroutineScope
) {
    private val scope = scope
    private val uiState = MutableStateFlow<ListState>(ListState.LoadingState)
    val state: StateFlow<ListState> = uiState.asStateFlow()

    /**
     * trySend never suspends; if the buffer is full the effect is dropped, and receiveAsFlow hands
     * each effect to only one collector.
     */
    private val eventChannel = Channel<DialogEffect>(Channel.BUFFERED)
    val events: Flow<DialogEffect> = eventChannel.receiveAsFlow()

    fun onIntent(intent: RoleAction) {
        when (intent) {
            is RoleAction.LoadRoles -> loadRoles()
            is RoleAction.CreateRole -> {
                scope.launch {
                    repository.createRole(intent.request)
                        .onSuccess {
                            // DismissDialog is queued before ShowSuccess, so a collector closes
                            // the dialog before showing the message.
                            eventChannel.trySend(DialogEffect.DismissDialog)
                            eventChannel.trySend(DialogEffect.ShowSuccess("Rol creado"))
                            loadRoles()
                        }.onFailure { error ->
                            eventChannel.trySend(DialogEffect.ShowError(error.message ?: "Error al crear rol"))
                        }
                }
            }
            is RoleAction.UpdateRole -> {
                scope.launch {
                    repository.updateRole(intent.id, intent.request)
                        .onSuccess {
                            eventChannel.trySend(DialogEffect.DismissDialog)
                            eventChannel.trySend(DialogEffect.ShowSuccess("Rol actualizado"))
                            loadRoles()
                        }.onFailure { error ->
                            eventChannel.trySend(DialogEffect.ShowError(error.message ?: "Error al actualizar rol"))
                        }
                }
            }
            is RoleAction.DeleteRole -> {
                scope.launch {
                    repository.deleteRole(intent.id)
                        .onSuccess {
                            // Deleting opens no dialog here, so only the success message is sent.
                            eventChannel.trySend(DialogEffect.ShowSuccess("Rol eliminado"))
                            loadRoles()
                        }.onFailure { error ->
                            eventChannel.trySend(DialogEffect.ShowError(error.message ?: "Error al eliminar rol"))
                        }
                }
            }
        }
    }

    private fun loadRoles() {
        // Loading is set synchronously before the launch, so the screen switches at once; if two
        // loads overlap, the one that finishes last decides the final state.
        uiState.value = ListState.LoadingState
        scope.launch {
            repository.getRoles()
                .onSuccess { roles ->
                    uiState.value = ListState.LoadedState(roles)
                }.onFailure { error ->
                    uiState.value = ListState.ErrorState(error.message ?: "Error al cargar roles")
                }
        }
    }
}
