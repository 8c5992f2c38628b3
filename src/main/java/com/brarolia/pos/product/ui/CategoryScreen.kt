/*
 * Shows the category catalogue: it loads categories through the view model, lists them as an
 * expandable table on wide windows or as cards on compact ones, and drives a create/edit form.
 * Screen owns all the local UI state (form visibility, the selected category, the saving flag, and
 * form and page messages) and passes values and callbacks down through Body to the two layouts.
 * User actions become CategoryIntent dispatches. Results come back as DialogEvent values on the
 * view model's event flow, which close the form or route error text to the form or the page. Write
 * actions appear only while CATALOG_WRITE is held.
 */
package com.brarolia.pos.product.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.access2.currentPermissions
import com.brarolia.pos.core.access2.hasPermission
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.ChoiceGroup
import com.brarolia.pos.core.ui.components.ConnectionStatus as ConnectionState
import com.brarolia.pos.core.ui.components.showConnectionStatus
import com.brarolia.pos.core.ui.components.ItemActions
import com.brarolia.pos.core.ui.components.LabeledRow
import com.brarolia.pos.core.ui.components.LabeledRowIcon
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.EnaroRowAction as RowAction
import com.brarolia.pos.core.ui.components.RowActionList
import com.brarolia.pos.core.ui.components.SkeletonList as SkeletonScreens
import com.brarolia.pos.core.ui.components.EnaroStateCta as StateAction
import com.brarolia.pos.core.ui.components.AlertLevel as StateKind
import com.brarolia.pos.core.ui.components.StatusBanner as StateMessage
import com.brarolia.pos.core.ui.components.StatusChip as StatusBanner
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.core.ui.components.EnaroColumn as TableColumn
import com.brarolia.pos.core.ui.components.createToggleAction as toggleActiveAction
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass as LocalWindowSize
import com.brarolia.pos.core.windowsize.WindowSizeClass
import com.brarolia.pos.category.DialogEvent
import com.brarolia.pos.category.CategoryIntent
import com.brarolia.pos.category.CategoryState
import com.brarolia.pos.category.CategoryViewModel
import com.brarolia.pos.sync.ConnectivityObserver
import com.brarolia.pos.shared.api.dto.CategoryDto
import com.brarolia.pos.shared.api.dto.CreateCategoryRequest
import com.brarolia.pos.shared.api.dto.UpdateCategoryRequest
import com.brarolia.pos.shared.api.rbac.Permission
import org.koin.compose.koinInject

/**
 * Entry composable. The view model defaults to the Koin-injected instance. Every piece of local
 * state below lives in this function, and child composables change it only through the callbacks
 * passed to Body and CategoryForm.
 */
@Composable
fun Screen(viewModel: CategoryViewModel = koinInject()) {
    val state by viewModel.state.collectAsState()
    // Recomputed on every recomposition from the current permission set, so write actions follow
    // permission changes without extra state.
    val isWritable = hasPermission(currentPermissions(), Permission.CATALOG_WRITE)
    // The form counts as open when isFormOpen is true or selectedCategory is non-null. isFormOpen
    // with a null selection means create mode, and a non-null selection means edit mode.
    var isFormOpen by remember { mutableStateOf(false) }
    var selectedCategory by remember { mutableStateOf<CategoryDto?>(null) }
    // formError is shown inside the form and errorMessage on the page. The ShowError handler picks
    // one depending on whether the form is open.
    var formError by remember { mutableStateOf<String?>(null) }
    // Set on submit and cleared by ShowSuccess, ShowError or cancel, so the form stays in its
    // saving state until the view model answers.
    var isSaving by remember { mutableStateOf(false) }
    var successMessage by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Clears the selection so CategoryForm receives a null initial value and onSubmit takes the
    // create path.
    fun openCreateForm() {
        formError = null
        errorMessage = null
        // A leftover selection here would open the form in edit mode for that category instead of
        // create mode.
        selectedCategory = null
        isFormOpen = true
    }

    // The form is shown while a category is selected, so editing only selects it.
    fun openEditForm(dto: CategoryDto) {
        formError = null
        errorMessage = null
        selectedCategory = dto
    }

    // Activating sends an update with isActive = true and the category's icon, which the update
    // writes as given. Deactivating uses its own intent rather than an update with isActive = false.
    fun handleToggleActive(dto: CategoryDto, active: Boolean) {
        // Only the success banner is cleared before dispatch, so a stale success message is not
        // shown next to the new outcome.
        successMessage = null
        if (active) {
            viewModel.dispatch(CategoryIntent.UpdateCategory(dto.id, UpdateCategoryRequest(isActive = true, icon = dto.icon)))
        } else {
            viewModel.dispatch(CategoryIntent.DeleteCategory(dto.id))
        }
    }

    // Reloads the list. Only the compact error state offers a retry action that reaches this
    // handler.
    fun handleRetry() {
        successMessage = null
        viewModel.dispatch(CategoryIntent.LoadCategories())
    }

    // Keyed on Unit, so the load runs once when Screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) {
        viewModel.dispatch(CategoryIntent.LoadCategories())
    }

    // collect suspends for as long as the composition lives, so it needs its own effect. Placed in
    // the effect above, the load dispatch after it would never run.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            when (event) {
                is DialogEvent.ShowSuccess -> {
                    // Success closes the form in either mode and drops the selection, so both
                    // halves of the visibility condition become false.
                    isSaving = false
                    isFormOpen = false
                    selectedCategory = null
                    successMessage = event.message
                }
                is DialogEvent.ShowError -> {
                    isSaving = false
                    // Uses the same condition that shows the form. For example, a toggle from a
                    // row with no form open that fails sets errorMessage, and a failed save while
                    // the form is open sets formError.
                    if (isFormOpen || selectedCategory != null) {
                        formError = event.message
                    } else {
                        errorMessage = event.message
                    }
                }
                // Dismiss requests need no handling here, because the form closes through
                // ShowSuccess or cancel.
                DialogEvent.DismissDialog -> Unit
            }
        }
    }

    Body(
        state = state,
        isWritable = isWritable,
        successMessage = successMessage,
        errorMessage = errorMessage,
        onCreate = { openCreateForm() },
        onEdit = { openEditForm(it) },
        onToggleActive = { dto, active -> handleToggleActive(dto, active) },
        onRetry = { handleRetry() },
    )

    // The form is composed while in create mode or while a category is selected. Clearing both
    // flags removes it.
    if (isFormOpen || selectedCategory != null) {
        // Copied into a local val because a delegated var cannot be smart-cast. The lambdas then
        // see the selection as it was when this form was composed.
        val editingCategory = selectedCategory
        CategoryForm(
            initial = editingCategory,
            onCancel = {
                isFormOpen = false
                selectedCategory = null
                formError = null
                isSaving = false
            },
            onSubmit = { name, description, icon ->
                isSaving = true
                formError = null
                if (editingCategory == null) {
                    // Create path, reached only when the form opened with no selection.
                    viewModel.dispatch(CategoryIntent.CreateCategory(CreateCategoryRequest(name, description, icon)))
                } else {
                    // The edit sends name, description and icon only. isActive is left out, so
                    // saving a form does not change the active flag.
                    viewModel.dispatch(
                        CategoryIntent.UpdateCategory(
                            editingCategory.id,
                            UpdateCategoryRequest(name, description, icon),
                        )
                    )
                }
            },
            error = formError,
            saving = isSaving,
        )
    }
}

/**
 * Chooses the layout from the current window size class. onRetry defaults to a no-op and is
 * forwarded only to the compact layout.
 */
@Composable
private fun Body(
    state: CategoryState,
    isWritable: Boolean,
    successMessage: String?,
    errorMessage: String?,
    onCreate: () -> Unit,
    onEdit: (CategoryDto) -> Unit,
    onToggleActive: (CategoryDto, Boolean) -> Unit,
    onRetry: () -> Unit = {},
) {
    val windowSize = LocalWindowSize.current
    // isWide is defined at the bottom of this file as any size class that is not compact.
    if (windowSize.isWide) {
        WideContent(
            state = state,
            isWritable = isWritable,
            successMessage = successMessage,
            errorMessage = errorMessage,
            onCreate = onCreate,
            onEdit = onEdit,
            onToggleActive = onToggleActive,
        )
    } else {
        CompactContent(
            state = state,
            isWritable = isWritable,
            successMessage = successMessage,
            errorMessage = errorMessage,
            onCreate = onCreate,
            onEdit = onEdit,
            onToggleActive = onToggleActive,
            onRetry = onRetry,
        )
    }
}

/**
 * Wide layout: a header with the title and an optional create button, then success and error
 * banners, then either a spinner, an error chip or the category table.
 */
@Composable
private fun WideContent(
    state: CategoryState,
    isWritable: Boolean,
    successMessage: String?,
    errorMessage: String?,
    onCreate: () -> Unit,
    onEdit: (CategoryDto) -> Unit,
    onToggleActive: (CategoryDto, Boolean) -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "Categorías", style = PosTypography.headline.copy(color = PosColors.textPrimary))
                if (isWritable) {
                    PosButton(
                        text = "+ Categoría",
                        onClick = onCreate,
                        style = ButtonStyle.Primary,
                    )
                }
            }
            // Here the success banner comes before the error banner. The compact layout uses the
            // opposite order.
            if (successMessage != null) {
                Spacer(Modifier.height(8.dp))
                StatusBanner(text = successMessage, tone = StatusTone.Success)
            }
            if (errorMessage != null) {
                Spacer(Modifier.height(8.dp))
                StatusBanner(text = errorMessage, tone = StatusTone.Error)
            }
            Spacer(Modifier.height(20.dp))
            // Each CategoryState case shows a different body. Only CategoryList builds the table.
            when (state) {
                is CategoryState.Loading -> Box(
                    modifier = Modifier.fillMaxWidth().height(200.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = PosColors.primary)
                }
                is CategoryState.Error -> StatusBanner(text = state.message, tone = StatusTone.Error)
                is CategoryState.CategoryList -> {
                    // Remembered inside the CategoryList branch, so moving to Loading or Error
                    // drops it and every row is collapsed when the list returns. Ids are kept in a
                    // Set, so several rows can be open at once.
                    var expandedIds by remember { mutableStateOf(emptySet<String>()) }
                    // The first column toggles a row's id in expandedIds. Example: with {a},
                    // tapping a gives {} and tapping b gives {a, b}. The other columns show name,
                    // description (blank becomes "Sin descripción"), usage count and the active
                    // status.
                    val columns = listOf(
                        TableColumn<CategoryDto>(
                            header = "",
                            width = 40.dp,
                            alignment = Alignment.CenterHorizontally,
                            content = { dto ->
                                val expanded = dto.id in expandedIds
                                IconButton(
                                    onClick = {
                                        expandedIds = if (expanded) expandedIds - dto.id else expandedIds + dto.id
                                    },
                                    modifier = Modifier.size(32.dp),
                                ) {
                                    Icon(
                                        imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                                        contentDescription = if (expanded) "Contraer detalle" else "Ver detalle",
                                        modifier = Modifier.size(20.dp),
                                        tint = PosColors.textSecondary,
                                    )
                                }
                            },
                        ),
                        TableColumn<CategoryDto>(
                            header = "Nombre",
                            weight = 2f,
                            content = { dto ->
                                Text(text = dto.name, style = PosTypography.body.copy(color = PosColors.textPrimary))
                            },
                        ),
                        TableColumn<CategoryDto>(
                            header = "Descripción",
                            weight = 3f,
                            content = { dto ->
                                Text(
                                    text = dto.description?.takeIf { it.isNotBlank() } ?: "Sin descripción",
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = PosTypography.caption.copy(color = PosColors.textSecondary),
                                )
                            },
                        ),
                        TableColumn<CategoryDto>(
                            header = "Productos",
                            weight = 1f,
                            isPrimary = true,
                            content = { dto ->
                                Text(
                                    text = dto.usageCount.toString(),
                                    style = PosTypography.body.copy(color = PosColors.textPrimary),
                                )
                            },
                        ),
                        TableColumn<CategoryDto>(
                            header = "Estado",
                            weight = 1f,
                            content = { dto ->
                                StatusBanner(
                                    text = if (dto.isActive) "Activa" else "Inactiva",
                                    tone = if (dto.isActive) StatusTone.Success else StatusTone.Neutral,
                                )
                            },
                        ),
                    ) + if (isWritable) {
                        // The actions column is appended only for writers. Its toggle passes the
                        // requested state to onToggleActive, which then either updates or
                        // deactivates the category.
                        listOf(
                            TableColumn<CategoryDto>(
                                header = "Acciones",
                                width = 104.dp,
                                alignment = Alignment.End,
                                content = { dto ->
                                    RowActionList(
                                        actions = listOf(
                                            RowAction(Icons.Outlined.Edit, "Editar", { onEdit(dto) }),
                                            toggleActiveAction(dto.isActive, { active -> onToggleActive(dto, active) }),
                                        ),
                                    )
                                },
                            ),
                        )
                    } else {
                        // Readers get no actions column, so the table has five columns instead of
                        // six.
                        emptyList()
                    }
                    // ChoiceGroup renders one row per category with the columns above. Its content
                    // slot adds the Description panel under rows whose id is in expandedIds.
                    ChoiceGroup(
                        items = state.categories,
                        columns = columns,
                        modifier = Modifier.fillMaxWidth(),
                        content = { dto ->
                            if (dto.id in expandedIds) {
                                Description(dto)
                            }
                        },
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Compact layout: a header row with the title and connection status, then the banners, then a
 * weighted area that shows a skeleton, an error message with retry, an empty state or a lazy list
 * of cards. A floating create button sits over it.
 */
@Composable
private fun CompactContent(
    state: CategoryState,
    isWritable: Boolean,
    successMessage: String?,
    errorMessage: String?,
    onCreate: () -> Unit,
    onEdit: (CategoryDto) -> Unit,
    onToggleActive: (CategoryDto, Boolean) -> Unit,
    onRetry: () -> Unit,
) {
    val windowSize = LocalWindowSize.current
    // True only for a CategoryList with at least one entry. Loading, Error and an empty list all
    // give false, which hides the floating button.
    val hasCategories = (state as? CategoryState.CategoryList)?.categories?.isNotEmpty() == true
    Box(modifier = Modifier.fillMaxSize().background(PosColors.background)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (!windowSize.hasAppBar) {
                    Text(
                        text = "Categorías",
                        modifier = Modifier.weight(1f),
                        style = PosTypography.headline.copy(color = PosColors.textPrimary),
                    )
                } else {
                    Spacer(Modifier.weight(1f))
                }
                if (isWritable) {
                    ConnectionStatus()
                } else {
                    ConnectionStatus()
                }
            }
            // Each banner is wrapped in a padded Box so it lines up with the 16dp list margins.
            if (errorMessage != null) {
                Spacer(Modifier.height(8.dp))
                Box(modifier = Modifier.padding(horizontal = 16.dp)) {
                    StatusBanner(text = errorMessage, tone = StatusTone.Error)
                }
            }
            if (successMessage != null) {
                Spacer(Modifier.height(8.dp))
                Box(modifier = Modifier.padding(horizontal = 16.dp)) {
                    StatusBanner(text = successMessage, tone = StatusTone.Success)
                }
            }
            Spacer(Modifier.height(12.dp))
            // weight(1f) gives the state area the height left over after the header and banners,
            // which LazyColumn and CenteredScrollBox then fill.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                when (state) {
                    is CategoryState.Loading -> SkeletonScreens(Modifier.padding(horizontal = 16.dp))
                    is CategoryState.Error -> CenteredScrollBox {
                        StateMessage(
                            Icons.Outlined.WifiOff,
                            "No se pudieron cargar las categorías",
                            "Tus datos locales están a salvo. Revisa tu conexión e intenta de nuevo.",
                            level = StateKind.Error,
                            action = StateAction("Reintentar", onRetry),
                        )
                    }
                    is CategoryState.CategoryList -> {
                        if (state.categories.isEmpty()) {
                            CenteredScrollBox {
                                // The empty state offers its own create action to writers. Its
                                // size rules out the floating button, so this is the only create
                                // entry point while the list is empty.
                                StateMessage(
                                    Icons.Outlined.Category,
                                    "Sin categorías todavía",
                                    "Agrupa tus productos para encontrarlos y filtrarlos más rápido.",
                                    level = StateKind.Empty,
                                    action = if (isWritable) StateAction("Crear categoría", onCreate) else null,
                                )
                            }
                        } else {
                            // The 96dp bottom padding leaves room below the last card so the
                            // floating button does not cover it.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 96.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // Keyed by id, so each card's composition follows its category
                                // when the list changes order or content.
                                items(state.categories, key = { it.id }) { dto ->
                                    CategoryRow(
                                        dto = dto,
                                        isWritable = isWritable,
                                        onEdit = onEdit,
                                        onToggleActive = onToggleActive,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // Shown only to writers and only when the list has entries.
        if (isWritable && hasCategories) {
            ExtendedFloatingActionButton(
                text = { Text("Nueva categoría") },
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                onClick = onCreate,
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                containerColor = PosColors.primary,
                contentColor = PosColors.background,
            )
        }
    }
}

/**
 * One compact card. ItemActions supplies edit and toggle actions, which are enabled only for
 * writers. The toggle asks for the opposite of the current flag, so an active category requests
 * false and goes through the deactivate branch of handleToggleActive.
 */
@Composable
private fun CategoryRow(
    dto: CategoryDto,
    isWritable: Boolean,
    onEdit: (CategoryDto) -> Unit,
    onToggleActive: (CategoryDto, Boolean) -> Unit,
) {
    ItemActions(
        onEdit = { onEdit(dto) },
        onToggleActive = { onToggleActive(dto, !dto.isActive) },
        active = dto.isActive,
        enabled = isWritable,
    ) {
        // The leading icon is looked up from dto.icon and falls back to the outlined Category icon
        // when the lookup gives null. The trailing chip shows usageCount, such as "3 prod.".
        LabeledRow(
            title = dto.name,
            leading = {
                val icon = CategoryIcons.findIcon(dto.icon) ?: Icons.Outlined.Category
                LabeledRowIcon(icon, dto.isActive)
            },
            subtitle = {
                Text(
                    text = dto.description?.takeIf { it.isNotBlank() } ?: "Sin descripción",
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = PosTypography.caption.copy(color = PosColors.textSecondary),
                )
            },
            trailing = {
                StatusBanner(text = "${dto.usageCount} prod.", tone = StatusTone.Neutral)
            },
            onClick = if (isWritable) {
                { onEdit(dto) }
            } else {
                // Readers get no click handler, so tapping a card does not open the form.
                null
            },
        )
    }
}

/**
 * Centers the content in the space it is given. verticalScroll lets a message taller than that
 * space still be scrolled into view.
 */
@Composable
private fun CenteredScrollBox(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * Expanded detail under a wide-table row. It shows the full description without the one-line
 * ellipsis that the table cell uses.
 */
@Composable
private fun Description(dto: CategoryDto) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PosColors.surfaceVariant)
            .padding(start = 56.dp, top = 12.dp, end = 20.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = "Descripción completa",
            style = PosTypography.caption.copy(color = PosColors.textSecondary),
        )
        // null, empty and whitespace-only descriptions all show the same placeholder.
        val text = dto.description?.takeIf { it.isNotBlank() } ?: "Sin descripción"
        Text(text = text, style = PosTypography.body.copy(color = PosColors.textPrimary))
    }
}

// The shell's top bar carries no screen title, so the compact header keeps its own.
private val WindowSizeClass.hasAppBar: Boolean get() = false
/**
 * Every size class other than compact uses the table layout.
 */
private val WindowSizeClass.isWide: Boolean get() = !isCompact

/**
 * Reads the injected ConnectivityObserver's online flow as Compose state and shows the matching
 * indicator, which updates whenever the flow emits.
 */
@Composable
private fun ConnectionStatus() {
    val online by koinInject<ConnectivityObserver>().online.collectAsState()
    showConnectionStatus(if (online) ConnectionState.Online else ConnectionState.Offline)
}
