/*
 * Runs the user-admin screen: UI actions enter through onEvent, server calls run in the supplied
 * scope, results are published on state, and one-off effects go out through events. Loading a page
 * replaces the whole state, which resets search and role filter. Search and role filtering never
 * call the server; they only narrow the users already held for the current page.
 */
package com.brarolia.pos.audit.presentation

import com.brarolia.pos.remote.api.UserApi
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.shared.api.dto.UserDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UsersViewModel(
    private val repository: UserApi,
    private val limits: LicenseProvider,
    private val scope: CoroutineScope,
) {
    /**
     * Starts at Loading, so Search and FilterByRole do nothing until the first load succeeds.
     */
    private val stateFlow = MutableStateFlow<UsersState>(UsersState.Loading)
    val state = stateFlow.asStateFlow()

    /**
     * Buffered, so effects sent before the UI collects are kept; trySend drops an effect rather
     * than suspending when the buffer is full.
     */
    private val eventChannel = Channel<UiEffect>(Channel.BUFFERED)
    val events: Flow<UiEffect> = eventChannel.receiveAsFlow()

    fun onEvent(event: UserEvent) {
        when (event) {
            is UserEvent.LoadUsers -> loadUsers(event.page, event.search, event.roleId)
            is UserEvent.CreateUser -> scope.launch {
                repository.createUser(event.request)
                    .onSuccess {
                        // Dismiss is queued before the message, and the reload below switches the
                        // state to Loading.
                        eventChannel.trySend(UiEffect.DismissDialog)
                        eventChannel.trySend(UiEffect.ShowSuccess("Usuario creado exitosamente"))
                        loadUsers(0, null, null)
                    }
                    .onFailure { eventChannel.trySend(UiEffect.ShowError(it.message ?: "Error al crear usuario")) }
            }
            is UserEvent.UpdateUser -> scope.launch {
                repository.updateUser(event.id, event.request)
                    .onSuccess {
                        eventChannel.trySend(UiEffect.DismissDialog)
                        eventChannel.trySend(UiEffect.ShowSuccess("Usuario actualizado"))
                        loadUsers(0, null, null)
                    }
                    .onFailure { eventChannel.trySend(UiEffect.ShowError(it.message ?: "Error al actualizar usuario")) }
            }
            is UserEvent.Search -> {
                // During Loading or Error the event is ignored; the existing role filter is
                // reapplied so both filters combine.
                val current = stateFlow.value as? UsersState.UserList ?: return
                val filtered = filterUsers(current.users, event.query, current.selectedRoleFilter)
                stateFlow.value = current.copy(filteredUsers = filtered, searchQuery = event.query)
            }
            is UserEvent.FilterByRole -> {
                val current = stateFlow.value as? UsersState.UserList ?: return
                val filtered = filterUsers(current.users, current.searchQuery, event.role)
                stateFlow.value = current.copy(filteredUsers = filtered, selectedRoleFilter = event.role)
            }
        }
    }

    private fun loadUsers(page: Int, search: String?, roleId: String?) {
        stateFlow.value = UsersState.Loading
        scope.launch {
            // The page size is fixed at 20, and the page shown comes from the response rather than
            // the requested page.
            repository.getUsers(page, 20, search, roleId)
                .onSuccess { response ->
                    stateFlow.value = UsersState.UserList(
                        users = response.content,
                        filteredUsers = response.content,
                        totalCount = response.totalElements,
                        planLimit = limits.getLimits().maxUsers,
                        page = response.page,
                        totalPages = response.totalPages,
                    )
                }
                .onFailure { stateFlow.value = UsersState.Error(it.message ?: "Error al cargar usuarios") }
        }
    }

    /**
     * A user must pass both checks. A blank query matches everyone; otherwise the name or email
     * must contain it, ignoring case, so "ana" matches "ANA". A null role matches everyone;
     * otherwise role.name must equal it exactly.
     */
    private fun filterUsers(users: List<UserDto>, query: String, role: String?): List<UserDto> {
        return users
            .filter { user ->
                if (query.isBlank()) true
                else user.name.contains(query, ignoreCase = true) ||
                    user.email.contains(query, ignoreCase = true)
            }
            .filter { user ->
                if (role == null) true
                else user.role.name == role
            }
    }
}
