/*
 * Users screen. It loads users and roles once, then shows a list pane beside an edit pane, or only
 * one pane on compact windows. Local MutableState holders track create mode, the selected user,
 * messages and saving. Those holders are handed to ScaffoldComposables.onEffect, the collector of
 * the view model's events, so it can update them. Opening the create form is gated on the plan's
 * user limit; saving is gated on USERS_WRITE and on no save being in flight.
 */
package com.brarolia.pos.audit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.audit.presentation.UserEvent
import com.brarolia.pos.audit.presentation.UsersState
import com.brarolia.pos.audit.presentation.UsersViewModel
import com.brarolia.pos.core.access2.currentPermissions
import com.brarolia.pos.core.access2.hasPermission
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.SearchBar
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.core.ui.components.UsageMeter
import com.brarolia.pos.core.ui.components.UserLimitDialog
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.role.repository.RoleRepository
import com.brarolia.pos.shared.api.dto.UserDto
import com.brarolia.pos.shared.api.rbac.Permission
import org.koin.compose.koinInject

/**
 * Users of the business: the list (search, role filter) beside the create or edit form of [UsersScreen].
 * A new user past the plan's user limit gets the upgrade dialog instead of the form.
 */
@Composable
fun UserListScreen(
    viewModel: UsersViewModel = koinInject(),
    roleRepository: RoleRepository = koinInject(),
) {
    val state by viewModel.state.collectAsState()
    // Create mode and selectedUser together decide what the edit pane shows; the handlers below
    // keep at most one of them active.
    val isCreating = remember { mutableStateOf(false) }
    val selectedUser = remember { mutableStateOf<UserDto?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Set true when a create or update is sent, which disables the form; nothing in this function
    // clears it, but it is passed to the event collector.
    val isSaving = remember { mutableStateOf(false) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    val showLimit = remember { mutableStateOf(false) }
    // Pairs of role id and role name, empty until getRoles succeeds; a failure leaves the list
    // empty and shows no message.
    val roles = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    // Runs once on entry; the user load and the role fetch follow each other in the same
    // coroutine.
    LaunchedEffect(Unit) {
        viewModel.onEvent(UserEvent.LoadUsers())
        roleRepository.getRoles().onSuccess { list -> roles.value = list.map { it.id to it.name } }
    }
    LaunchedEffect(viewModel) {
        viewModel.events.collect(ScaffoldComposables.onEffect(isCreating, selectedUser, errorMessage, isSaving, successMessage))
    }
    // On compact windows only one pane fits, so panelOpen decides which pane is drawn.
    val compact = LocalWindowSizeClass.current.isCompact
    val panelOpen = isCreating.value || selectedUser.value != null
    // Clears create mode, selection and error together, so a stale error does not reappear the
    // next time the pane opens.
    val close = { isCreating.value = false; selectedUser.value = null; errorMessage.value = null }

    Row(Modifier.fillMaxSize().background(PosPalette.Background)) {
        // Wide windows always draw the list; compact windows draw it only while the edit pane is
        // closed.
        if (!compact || !panelOpen) {
            Column(Modifier.weight(1f).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                UserListHeader(state, roles.value, viewModel::onEvent) {
                    // If the list has not loaded (loading or error), no limit check is made and
                    // the form opens. For example, totalCount 3 with planLimit 3 shows the limit
                    // dialog instead of the form.
                    val list = state as? UsersState.UserList
                    // The plan's user limit is checked before the form opens.
                    if (list != null && list.totalCount >= list.planLimit) showLimit.value = true
                    else { selectedUser.value = null; errorMessage.value = null; isCreating.value = true }
                }
                errorMessage.value?.let { StatusChip(it, StatusTone.Error, Modifier.fillMaxWidth()) }
                successMessage.value?.let { StatusChip(it, StatusTone.Success, Modifier.fillMaxWidth()) }
                // Loading shows a spinner, an error shows its message, and a loaded list shows its
                // filtered users.
                when (val s = state) {
                    UsersState.Loading -> CircularProgressIndicator(color = PosPalette.Accent)
                    is UsersState.Error -> StatusChip(s.message, StatusTone.Error)
                    is UsersState.UserList -> LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Selecting a user leaves create mode and clears any error before the user
                        // is shown.
                        val onSelect = { user: UserDto -> isCreating.value = false; errorMessage.value = null; selectedUser.value = user }
                        // Item count and content both come from filteredUsers, so search and role
                        // filter shape what is listed. The selected id, empty when nothing is
                        // selected, is passed with onSelect for both callbacks.
                        items(
                            s.filteredUsers.size,
                            itemContent = ScaffoldComposables.userListItem(s.filteredUsers, selectedUser.value?.id.orEmpty(), false, onSelect, onSelect),
                        )
                    }
                }
            }
        }
        // Wide windows always draw the edit pane, even with nothing open; compact windows draw it
        // only while it is open.
        if (!compact || panelOpen) {
            // canManage is false while saving or without USERS_WRITE. An update is sent only if a
            // user is still selected; otherwise the request is dropped.
            UsersScreen(
                isCreating = isCreating.value,
                selectedUser = selectedUser.value,
                roles = roles.value,
                currentRole = selectedUser.value?.role?.name.orEmpty(),
                canManage = !isSaving.value && hasPermission(currentPermissions(), Permission.USERS_WRITE),
                onCreateUser = { isSaving.value = true; viewModel.onEvent(UserEvent.CreateUser(it)) },
                onUpdateUser = { req -> selectedUser.value?.let { isSaving.value = true; viewModel.onEvent(UserEvent.UpdateUser(it.id, req)) } },
                onCancel = close,
                modifier = Modifier.weight(1f),
            )
        }
    }
    // Both Upgrade and dismiss only close the dialog here.
    if (showLimit.value) {
        UserLimitDialog("Usuarios", onDismiss = { showLimit.value = false }, onUpgrade = { showLimit.value = false })
    }
}

/**
 * Header of the list pane: title, New button, plan usage meter, search field and role filter
 * buttons. All input leaves through onEvent or onNew.
 */
@Composable
private fun UserListHeader(state: UsersState, roles: List<Pair<String, String>>, onEvent: (UserEvent) -> Unit, onNew: () -> Unit) {
    // null until the list has loaded, so before then the search field is empty and no filter
    // button is highlighted.
    val list = state as? UsersState.UserList
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Usuarios", Modifier.weight(1f), style = PosTypography.title.copy(color = PosPalette.TextPrimary))
        PosButton("Nuevo usuario", onNew, style = ButtonStyle.Primary)
    }
    // Int.MAX_VALUE marks an unlimited plan, which gets no meter; totalCount is narrowed to Int
    // for the meter.
    list?.takeIf { it.planLimit < Int.MAX_VALUE }?.let { UsageMeter(it.totalCount.toInt(), it.planLimit, "Usuarios del plan") }
    // Each keystroke sends a Search event, and the field shows the query held in the state.
    SearchBar(list?.searchQuery.orEmpty(), { onEvent(UserEvent.Search(it)) }, Modifier.fillMaxWidth(), placeholder = "Buscar por nombre o correo")
    // Role filter: the role's name is what the list is matched against.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        (listOf<String?>(null) + roles.map { it.second }).forEach { role ->
            PosButton(
                role ?: "Todos",
                { onEvent(UserEvent.FilterByRole(role)) },
                style = if (list?.selectedRoleFilter == role) ButtonStyle.Primary else ButtonStyle.Ghost,
            )
        }
    }
}
