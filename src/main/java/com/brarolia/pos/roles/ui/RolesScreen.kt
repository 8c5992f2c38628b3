/*
 * Renders the roles and permissions screen and turns the user's create, edit, select and delete
 * actions into RoleAction intents for RoleViewModel. RolesScreen holds all transient UI state: the
 * open editor, the role being edited, the role waiting for deletion, the selection, the save flag,
 * the form error and the info message. That state changes through callbacks and through the view
 * model's one-shot DialogEffect events. RolesContent chooses a layout from the window size and the
 * CUSTOM_ROLES feature: a scrolling table on compact screens, a list with a floating button on
 * medium screens, and a sidebar with a detail pane on expanded screens.
 */
package com.brarolia.pos.roles.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.brarolia.pos.core.license.LicenseCache
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass as LocalWindowSizeInfo
import com.brarolia.pos.core.ui.components.ChoiceGroup as DataTable
import com.brarolia.pos.core.ui.components.EnaroColumn as DataTableColumn
import com.brarolia.pos.core.ui.components.DualButton as DialogActions
import com.brarolia.pos.core.ui.components.StatusBanner as EmptyState
import com.brarolia.pos.core.ui.components.EnaroStateCta as EmptyStateAction
import com.brarolia.pos.core.ui.components.AlertLevel as EmptyStateTone
import com.brarolia.pos.core.ui.components.StatusChip as PosBanner
import com.brarolia.pos.core.ui.components.StatusTone as PosBannerType
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.ButtonStyle as PosButtonVariant
import com.brarolia.pos.core.ui.components.SkeletonList
import com.brarolia.pos.core.ui.components.LimitInfoCard as UpsellCard
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.role.state.ListState
import com.brarolia.pos.role.state.RoleAction
import com.brarolia.pos.role.state.DialogEffect
import com.brarolia.pos.role.state.RoleViewModel
import com.brarolia.pos.shared.api.dto.CreateRoleRequest
import com.brarolia.pos.shared.api.dto.RoleDto
import com.brarolia.pos.shared.api.dto.UpdateRoleRequest
import com.brarolia.pos.shared.api.entitlements.Feature
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Entry point of the screen. Its dependencies default to Koin injection. Only the role list itself
 * comes from viewModel.state; editor, delete and selection state live in remembered variables. The
 * view model answers writes through its events flow, and the collector below maps those events
 * back into these variables.
 */
@Composable
fun RolesScreen(
    viewModel: RoleViewModel = koinInject(),
    licenseProvider: LicenseProvider = koinInject(),
    licenseCache: LicenseCache = koinInject()
) {
    // This is read on every recomposition. Without CUSTOM_ROLES the list is never requested and
    // every layout falls back to upsell content. RolesContent makes that choice for medium and
    // expanded windows, and RolesMobileContent makes it on compact ones.
    val canEdit = licenseProvider.hasFeature(Feature.CUSTOM_ROLES)
    val state by viewModel.state.collectAsState()
    val windowSize = LocalWindowSizeInfo.current
    // formOpen marks the create editor as open. editRole is the role being changed, deleteRole the
    // role waiting for confirmation, and selectedRole the role shown in the expanded detail pane.
    // formError, isSaving and infoMessage carry the outcome of the last request back to the editor
    // and the list.
    var formOpen by remember { mutableStateOf(false) }
    var editRole by remember { mutableStateOf<RoleDto?>(null) }
    var deleteRole by remember { mutableStateOf<RoleDto?>(null) }
    var selectedRole by remember { mutableStateOf<RoleDto?>(null) }
    var formError by remember { mutableStateOf<String?>(null) }
    var isSaving by remember { mutableStateOf(false) }
    var infoMessage by remember { mutableStateOf<String?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The event collector below starts once and is never restarted, so it reads this State instead
    // of a captured value. After a resize or rotation it still picks the output that fits the
    // current width. The condition is the same one that composes the SnackbarHost at the bottom,
    // so phones get the inline banner instead.
    val useSnackbar by rememberUpdatedState(!windowSize.isCompact)

    // Roles are only loaded when the plan includes custom roles
    LaunchedEffect(canEdit) {
        // The effect reruns whenever canEdit changes. If the flag turns true after the first
        // composition, the list is loaded at that point.
        if (canEdit) {
            viewModel.onIntent(RoleAction.LoadRoles)
        }
    }
    // One-shot results: snackbar on larger screens, inline message on phones
    LaunchedEffect(Unit) {
        // This runs for the life of the composition. The writes below go to the remembered states,
        // so they trigger recomposition just as a callback would.
        viewModel.events.collect { event ->
            when (event) {
                is DialogEffect.DismissDialog -> {
                    // Closes whichever editor is open, dialog or detail pane, and clears the
                    // saving flag set by the submit callbacks. selectedRole is not changed here.
                    isSaving = false
                    formOpen = false
                    editRole = null
                    formError = null
                }
                is DialogEffect.ShowSuccess -> {
                    deleteRole = null
                    // A save or a delete clears the selection, so the detail pane never shows a
                    // role as it was before the change.
                    selectedRole = null
                    if (useSnackbar) {
                        // showSnackbar suspends until the snackbar is dismissed, so it runs in its
                        // own coroutine. Awaiting it inside collect would hold back every later
                        // event.
                        scope.launch { snackbarHostState.showSnackbar(event.message) }
                    } else {
                        infoMessage = event.message
                    }
                }
                is DialogEffect.ShowError -> {
                    // A failure leaves formOpen and editRole as they are. The editor stays open to
                    // show formError, and a failed delete closes its dialog and shows the message.
                    isSaving = false
                    // deleteRole is non-null only while the delete dialog is up, and confirming
                    // does not clear it. A non-null value therefore separates a failed delete from
                    // a failed create or update.
                    if (deleteRole != null) {
                        deleteRole = null
                        if (useSnackbar) {
                            scope.launch { snackbarHostState.showSnackbar(event.message) }
                        } else {
                            infoMessage = event.message
                        }
                    } else {
                        // The message goes to whichever editor is still open. isSaving was already
                        // reset above.
                        formError = event.message
                    }
                }
            }
        }
    }

    // While loading or after an error, roles is empty. existingNames below is then an empty set,
    // so the editors have no names to compare against.
    val loaded = state as? ListState.LoadedState
    val roles = loaded?.roles ?: emptyList()
    // Used by both dialog dismissals and by the detail pane's cancel. It leaves selectedRole and
    // deleteRole untouched, so a selection made before editing survives a cancel.
    val closeEditor: () -> Unit = {
        formOpen = false
        editRole = null
        formError = null
        isSaving = false
    }
    Box(Modifier.fillMaxSize()) {
        // onCreate clears editRole and selectedRole before opening, so only the create editor is
        // active. onEdit opens an editor just by setting editRole and leaves selectedRole as it
        // is. onSelect closes both editors before it selects. existingNames leaves out the role
        // being edited, so keeping its current name does not count as a duplicate.
        RolesContent(
            canEdit = canEdit,
            state = state,
            message = infoMessage,
            onCreate = {
                formError = null
                selectedRole = null
                editRole = null
                formOpen = true
            },
            onEdit = { r ->
                formError = null
                editRole = r
            },
            onDelete = { r -> deleteRole = r },
            onUpgrade = { infoMessage = licenseCache.upgradeMessage() },
            selectedRole = selectedRole,
            onSelect = { r ->
                formOpen = false
                editRole = null
                selectedRole = r
            },
            formOpen = formOpen,
            editRole = editRole,
            roles = roles,
            existingNames = otherRoleNames(roles, editRole),
            formError = formError,
            isSaving = isSaving,
            onRetry = { viewModel.onIntent(RoleAction.LoadRoles) },
            onSubmitNew = { req ->
                isSaving = true
                formError = null
                viewModel.onIntent(RoleAction.CreateRole(req))
            },
            onSubmitUpdate = { req ->
                editRole?.let { role ->
                    isSaving = true
                    // If editRole is already null, no update is sent.
                    formError = null
                    viewModel.onIntent(RoleAction.UpdateRole(role.id, req))
                }
            },
            onCancel = closeEditor
        )
        // On expanded screens the editor lives in the detail pane instead of a dialog
        if (!windowSize.isExpanded) {
            // Both dialogs use RoleEditorDialog, and each passes a no-op for the other mode's
            // submit callback. The create dialog builds its name set with no role excluded. The
            // edit dialog excludes the role it edits.
            if (formOpen) {
                RoleEditorDialog(
                    null,
                    roles,
                    closeEditor,
                    { req ->
                        isSaving = true
                        formError = null
                        viewModel.onIntent(RoleAction.CreateRole(req))
                    },
                    {},
                    formError,
                    isSaving,
                    otherRoleNames(roles, null)
                )
            }
            // The update callback captures role, so the id sent is the one this dialog was opened
            // for.
            editRole?.let { role ->
                RoleEditorDialog(
                    role,
                    emptyList(),
                    closeEditor,
                    {},
                    { req ->
                        isSaving = true
                        formError = null
                        viewModel.onIntent(RoleAction.UpdateRole(role.id, req))
                    },
                    formError,
                    isSaving,
                    otherRoleNames(roles, role)
                )
            }
        }
        // Shown on every window size. Confirming only sends the intent; the dialog stays up until
        // ShowSuccess or ShowError clears deleteRole. Dismissing clears deleteRole without sending
        // any request.
        deleteRole?.let { role ->
            RoleDeleteDialog(
                role = role,
                onDismiss = { deleteRole = null },
                onConfirm = { viewModel.onIntent(RoleAction.DeleteRole(role.id)) }
            )
        }
        if (!windowSize.isCompact) {
            SnackbarHost(
                snackbarHostState,
                Modifier.align(Alignment.BottomCenter).padding(16.dp)
            )
        }
    }
}

/**
 * The branch order matters. Compact is tested first because RolesMobileContent handles the locked
 * case itself. The license comes next, then medium, and any remaining window gets the split view.
 * Most parameters have defaults and are used only by the split view.
 */
@Composable
private fun RolesContent(
    canEdit: Boolean,
    state: ListState,
    message: String?,
    onCreate: () -> Unit,
    onEdit: (RoleDto) -> Unit,
    onDelete: (RoleDto) -> Unit,
    onUpgrade: () -> Unit,
    selectedRole: RoleDto? = null,
    onSelect: (RoleDto) -> Unit = {},
    formOpen: Boolean = false,
    editRole: RoleDto? = null,
    roles: List<RoleDto> = emptyList(),
    existingNames: Set<String> = emptySet(),
    formError: String? = null,
    isSaving: Boolean = false,
    onRetry: () -> Unit = {},
    onSubmitNew: (CreateRoleRequest) -> Unit = {},
    onSubmitUpdate: (UpdateRoleRequest) -> Unit = {},
    onCancel: () -> Unit = {}
) {
    val windowSize = LocalWindowSizeInfo.current
    Box(Modifier.fillMaxSize().background(PosColors.Surface)) {
        when {
            windowSize.isCompact -> RolesMobileContent(canEdit, state, message, onCreate, onEdit, onDelete, onUpgrade)
            // An expanded window without CUSTOM_ROLES lands here. It gets isMedium false and
            // therefore the 24dp padding.
            !canEdit -> RolesLockedContent(message, windowSize.isMedium, onUpgrade)
            windowSize.isMedium -> RolesBody(state, onCreate, onEdit, onDelete, onRetry)
            else -> RolesSplitContent(
                state,
                selectedRole,
                onSelect,
                onCreate,
                onEdit,
                onDelete,
                onRetry,
                formOpen,
                editRole,
                roles,
                existingNames,
                formError,
                isSaving,
                onSubmitNew,
                onSubmitUpdate,
                onCancel
            )
        }
    }
}

/**
 * List layout for medium windows with the feature enabled. Loading shows the hint over five
 * skeleton rows. An error offers a retry that reloads the roles. An empty list shows a create
 * action in place of the list.
 */
@Composable
private fun RolesBody(
    state: ListState,
    onCreate: () -> Unit,
    onEdit: (RoleDto) -> Unit,
    onDelete: (RoleDto) -> Unit,
    onRetry: () -> Unit
) {
    // Cast apart from the when below, so the floating button can check for a non-empty loaded
    // list. That button sits outside the when, in the Box.
    val loaded = state as? ListState.LoadedState
    Box(Modifier.fillMaxSize()) {
        when (state) {
            is ListState.LoadingState -> Column(Modifier.fillMaxSize()) {
                RolesHint()
                SkeletonList(Modifier.padding(horizontal = 16.dp), 5)
            }
            is ListState.ErrorState -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                EmptyState(
                    icon = Icons.Filled.Warning,
                    title = state.message,
                    message = "Tu sesión pudo expirar. Reintenta para volver a cargar los roles.",
                    level = EmptyStateTone.Error,
                    action = EmptyStateAction("Reintentar", onRetry),
                )
            }
            is ListState.LoadedState -> {
                // The empty case drops the hint caption and centers the EmptyState in the full
                // box.
                if (state.roles.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        EmptyState(
                            icon = Icons.Filled.Person,
                            title = "Aún no hay roles",
                            message = "Crea un rol para definir qué puede hacer cada miembro de tu equipo.",
                            action = EmptyStateAction("Nuevo rol", onCreate)
                        )
                    }
                } else {
                    Column(Modifier.fillMaxSize()) {
                        RolesHint()
                        // The 96dp bottom padding lets the last card scroll clear of the floating
                        // button drawn over the lower end of the list.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 96.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Keying by id keeps each item's composition tied to its role when
                            // roles are added, removed or reordered.
                            items(state.roles, key = { it.id }) { role ->
                                RoleItem(role, { onEdit(role) }, { onDelete(role) })
                            }
                        }
                    }
                }
            }
        }
        // The button is hidden while loading, after an error and for an empty list, where the
        // empty state already offers the create action.
        if (loaded != null && loaded.roles.isNotEmpty()) {
            FloatingActionButton(
                onClick = onCreate,
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                containerColor = PosColors.Primary,
                contentColor = PosColors.Surface
            ) {
                Icon(Icons.Filled.Add, contentDescription = null)
            }
        }
    }
}

/**
 * Caption shown above the list in the medium layout, both during loading and once roles exist.
 */
@Composable
private fun RolesHint() {
    Text(
        "Define qué puede hacer cada miembro de tu equipo.",
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
        style = PosTypography.caption.copy(color = PosColors.TextSecondary)
    )
}

/**
 * Expanded layout. A 64dp header holds the create button. Below it sit a fixed 360dp sidebar, a
 * 1dp divider and a detail pane that takes the remaining width. The pane receives every piece of
 * editor state and every callback.
 */
@Composable
private fun RolesSplitContent(
    state: ListState,
    selectedRole: RoleDto?,
    onSelect: (RoleDto) -> Unit,
    onCreate: () -> Unit,
    onEdit: (RoleDto) -> Unit,
    onDelete: (RoleDto) -> Unit,
    onRetry: () -> Unit,
    formOpen: Boolean,
    editRole: RoleDto?,
    roles: List<RoleDto>,
    existingNames: Set<String>,
    formError: String?,
    isSaving: Boolean,
    onSubmitNew: (CreateRoleRequest) -> Unit,
    onSubmitUpdate: (UpdateRoleRequest) -> Unit,
    onCancel: () -> Unit
) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Roles y permisos",
                    style = PosTypography.title.copy(color = PosColors.TextPrimary, fontWeight = FontWeight.Bold)
                )
            }
            PosButton("+ Nuevo rol", onCreate, style = PosButtonVariant.Primary)
        }
        HorizontalDivider(color = PosColors.Border)
        Row(Modifier.weight(1f).fillMaxWidth()) {
            Box(Modifier.width(360.dp).fillMaxHeight()) {
                // The highlight follows the role being edited first and falls back to the
                // selection. For example, with role a selected and role b being edited, b is
                // highlighted. With neither set, selectedId is null.
                RolesSidebar(state, editRole?.id ?: selectedRole?.id, onSelect, onRetry)
            }
            Box(Modifier.width(1.dp).fillMaxHeight().background(PosColors.Border))
            Box(Modifier.weight(1f).fillMaxHeight()) {
                RoleListContent(
                    formOpen,
                    editRole,
                    selectedRole,
                    roles,
                    existingNames,
                    formError,
                    isSaving,
                    onSubmitNew,
                    onSubmitUpdate,
                    onEdit,
                    onDelete,
                    onCancel
                )
            }
        }
    }
}

/**
 * Left column of the split view. Unlike RolesBody it shows four skeleton rows and has no empty
 * state, so an empty list shows just the count header. Tapping a row only reports the selection;
 * RolesScreen decides what the pane shows.
 */
@Composable
private fun RolesSidebar(
    state: ListState,
    selectedId: String?,
    onSelect: (RoleDto) -> Unit,
    onRetry: () -> Unit
) {
    when (state) {
        is ListState.LoadingState -> SkeletonList(Modifier.padding(12.dp), 4)
        is ListState.ErrorState -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            EmptyState(
                icon = Icons.Filled.Warning,
                title = state.message,
                message = "Tu sesión pudo expirar. Reintenta para volver a cargar los roles.",
                level = EmptyStateTone.Error,
                action = EmptyStateAction("Reintentar", onRetry),
            )
        }
        is ListState.LoadedState -> Column(Modifier.fillMaxSize()) {
            // Count header built from the list size, for example "3 roles".
            Text(
                "${state.roles.size} roles",
                modifier = Modifier.padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 10.dp),
                style = PosTypography.caption.copy(color = PosColors.TextSecondary, fontWeight = FontWeight.SemiBold)
            )
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                items(state.roles, key = { it.id }) { role ->
                    RoleSelectableItem(role, role.id == selectedId, { onSelect(role) })
                }
            }
        }
    }
}

/**
 * Compact layout: one padded, scrolling column with a title and a hint. Without the feature it
 * stops after the upsell. Otherwise it shows the create button, the inline message, and then
 * loading, error or table content. The error case is a plain banner with no retry action.
 */
@Composable
private fun RolesMobileContent(
    canEdit: Boolean,
    state: ListState,
    message: String?,
    onCreate: () -> Unit,
    onEdit: (RoleDto) -> Unit,
    onDelete: (RoleDto) -> Unit,
    onUpgrade: () -> Unit
) {
    // padding comes before verticalScroll here, so the 24dp margin stays fixed while the content
    // scrolls inside it. RolesLockedContent uses the opposite order.
    Column(Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState())) {
        Text("Roles y permisos", style = PosTypography.title.copy(color = PosColors.TextPrimary))
        Spacer(Modifier.height(4.dp))
        Text(
            "Define qué puede hacer cada miembro de tu equipo.",
            style = PosTypography.caption.copy(color = PosColors.TextSecondary)
        )
        // The locked branch shows the same message slot as the banner further down, but with the
        // info style.
        if (!canEdit) {
            Spacer(Modifier.height(16.dp))
            if (message != null) {
                PosBanner(message, PosBannerType.Info)
                Spacer(Modifier.height(12.dp))
            }
            UpsellCard(
                "\ud83d\udee1\ufe0f",
                "Crea roles a la medida de tu negocio",
                "Con el Plan Solo defines roles propios (ej. \"Supervisor\") y eliges exactamente qué ve y qué puede hacer cada quien.",
                "Desbloquear roles personalizados",
                onUpgrade
            )
            // Ends the Column content early, so nothing below, the create button included, is
            // emitted for plans without the feature.
            return@Column
        }
        Spacer(Modifier.height(16.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            PosButton("+ Nuevo rol", onCreate, style = PosButtonVariant.Primary)
        }
        // This slot receives ShowSuccess messages and, on compact screens, the message of a failed
        // delete.
        if (message != null) {
            Spacer(Modifier.height(8.dp))
            PosBanner(message, PosBannerType.Success)
        }
        Spacer(Modifier.height(16.dp))
        // Loading uses a spinner in a 200dp box instead of skeleton rows. In the loaded table, the
        // Permisos column shows how many permissions a role has, and Acciones defers to
        // RoleActions.
        when (state) {
            is ListState.LoadingState -> Box(
                Modifier.fillMaxWidth().height(200.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = PosColors.Primary)
            }
            is ListState.ErrorState -> PosBanner(state.message, PosBannerType.Error)
            is ListState.LoadedState -> DataTable(
                state.roles,
                listOf(
                    DataTableColumn<RoleDto>("Rol", 2f) { role -> Text(role.name) },
                    DataTableColumn<RoleDto>("Tipo", 1f) { role ->
                        Text(if (role.isSystem) "Sistema" else "Personalizado")
                    },
                    DataTableColumn<RoleDto>("Permisos", 1.5f) { role -> Text(role.permissions.size.toString()) },
                    DataTableColumn<RoleDto>("Acciones", 1.5f) { role ->
                        RoleActions(role, { onEdit(role) }, { onDelete(role) })
                    }
                ),
                Modifier.fillMaxWidth()
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Row actions for the compact table. A locked role gets the protected label and no buttons. Any
 * other role can be edited, and only roles that are not system roles can be deleted.
 */
@Composable
private fun RoleActions(
    role: RoleDto,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    if (role.isLocked) {
        Text(
            "\ud83d\udd12 Protegido",
            style = PosTypography.caption.copy(color = PosColors.TextSecondary)
        )
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        PosButton("Editar", onEdit, style = PosButtonVariant.Ghost)
        if (!role.isSystem) {
            PosButton("Eliminar", onDelete, style = PosButtonVariant.Ghost)
        }
    }
}

/**
 * Upsell for medium and expanded windows without CUSTOM_ROLES. It shows the same card as the
 * compact locked branch, with the message as an info banner above it.
 */
@Composable
private fun RolesLockedContent(
    message: String?,
    isMedium: Boolean,
    onUpgrade: () -> Unit
) {
    // verticalScroll comes before padding, so the padding scrolls with the content. isMedium
    // selects 16dp, and any wider window gets 24dp.
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(if (isMedium) 16.dp else 24.dp)
    ) {
        Text(
            "Define qué puede hacer cada miembro de tu equipo.",
            style = PosTypography.caption.copy(color = PosColors.TextSecondary)
        )
        if (message != null) {
            Spacer(Modifier.height(12.dp))
            PosBanner(message, PosBannerType.Info)
        }
        Spacer(Modifier.height(16.dp))
        UpsellCard(
            "\ud83d\udee1\ufe0f",
            "Crea roles a la medida de tu negocio",
            "Con el Plan Solo defines roles propios (ej. \"Supervisor\") y eliges exactamente qué ve y qué puede hacer cada quien.",
            "Desbloquear roles personalizados",
            onUpgrade
        )
    }
}

/**
 * onDismissRequest fires on a back press or an outside tap and calls the same onDismiss as
 * Cancelar. In RolesScreen that only clears deleteRole, with no request sent.
 */
@Composable
private fun RoleDeleteDialog(
    role: RoleDto,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        RoleDeleteDialogContent(role, onDismiss, onConfirm)
    }
}

@Composable
private fun RoleDeleteDialogContent(
    role: RoleDto,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // widthIn caps the card at 360dp, while fillMaxWidth lets it take the full width of anything
    // narrower.
    Column(
        Modifier.widthIn(max = 360.dp)
            .fillMaxWidth()
            .background(PosColors.Surface, RoundedCornerShape(12.dp))
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Eliminar rol", style = PosTypography.dialogTitle.copy(color = PosColors.TextPrimary))
        Text(
            "¿Seguro que quieres eliminar el rol \"" + role.name +
                "\"? Si hay usuarios con este rol, primero reasígnalos.",
            style = PosTypography.body.copy(color = PosColors.TextSecondary)
        )
        // The Danger style marks Eliminar as the destructive choice. Cancelar shares onDismiss
        // with closing the dialog.
        DialogActions(
            "Eliminar",
            onConfirm,
            secondaryText = "Cancelar",
            onSecondary = onDismiss,
            primaryStyle = PosButtonVariant.Danger
        )
    }
}

// Normalized names of the other roles, used to reject duplicate names
private fun otherRoleNames(roles: List<RoleDto>, editRole: RoleDto?): Set<String> =
    roles.filter { it.id != editRole?.id }.map { it.name.trim().lowercase() }.toSet()
