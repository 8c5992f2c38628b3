/*
 * Renders the customer management screen of the point of sale: a searchable customer list, a
 * detail view with purchase stats and sales history, a create/edit form, a duplicate-match dialog
 * and a ticket reprint preview. Content collects the state of CustomerViewModel, the login state
 * and the print preview state. Each user action becomes a CustomerViewModel.Intent or a
 * PrintPreviewViewModel.PreviewAction through small private helpers, so the composables hold
 * little state of their own. CustomerScreenContent picks a layout from the window size class: on
 * expanded and medium windows an open detail replaces the list, while other windows get a
 * fixed-width list beside a detail panel. One-shot effects from both view models share one
 * snackbar, and Intent.Start with the tenant id is sent once the user is authenticated and again
 * after each sync callback.
 */
package com.brarolia.pos.customer.ui

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.brarolia.pos.auth.model.AuthState
import com.brarolia.pos.auth.model.LoginViewModel
import com.brarolia.pos.core.access2.currentPermissions
import com.brarolia.pos.core.access2.hasPermission
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.customer.model.CustomerViewModel
import com.brarolia.pos.postsale.PrintPreviewViewModel
import com.brarolia.pos.printer.settings.renderTicketPreview
import com.brarolia.pos.shared.api.rbac.Permission
import com.brarolia.pos.sync.ui.TagFilter
import com.brarolia.pos.shared.sync.model.ReportType
import org.koin.compose.koinInject
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.SearchBar
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.shared.api.dto.CustomerDto
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Search
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.brarolia.pos.core.ui.components.StatusBanner as EmptyState
import com.brarolia.pos.core.ui.components.AlertLevel as EmptyStateVariant
import com.brarolia.pos.core.ui.components.SkeletonList as LoadingSkeletonList
import com.brarolia.pos.core.ui.components.SearchBar as SearchField
import com.brarolia.pos.core.theme.EnaroPalette as AppColors
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.customer.CustomerAggregates
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.TextButton
import com.brarolia.pos.core.theme.EnaroPalette
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.setValue
import com.brarolia.pos.core.ui.components.EnaroStateCta as BannerAction
import com.brarolia.pos.core.ui.components.AlertLevel as BannerIllustration
import com.brarolia.pos.core.ui.components.SearchBar as SearchBarWithPlaceholder
import com.brarolia.pos.core.ui.components.SkeletonList
import com.brarolia.pos.core.ui.components.StatusBanner
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.Divider
import com.brarolia.pos.core.theme.TextStyles as EnaroTypography
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.State as ComposeState
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import com.brarolia.pos.core.ui.components.TableHeaderBlock
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.customer.SaleSummary
import com.brarolia.pos.customer.model.CustomerViewModel.DetailState

/**
 * Entry composable of the screen. The three view models come from Koin unless a caller passes
 * them. It wires state, permissions and effects, and composes the overlays (form, match dialog,
 * ticket preview) outside the scaffold.
 */
@Composable
fun Content(
    viewModel: CustomerViewModel = koinInject(),
    loginViewModel: LoginViewModel = koinInject(),
    printViewModel: PrintPreviewViewModel = koinInject(),
) {
    // The State object itself is kept, not only its value, because CustomerContent hands it to a
    // callback that reads the value at click time. The delegated property below serves this
    // function's own reads.
    val stateHolder = viewModel.state.collectAsState()
    val state by stateHolder
    val printState by printViewModel.stateFlow.collectAsState()
    val authState by loginViewModel.stateFlow.collectAsState()
    val snackbarState = remember { SnackbarHostState() }
    // Null for any auth state other than Authenticated, which makes the start effect below skip
    // its dispatch.
    val authed = authState as? AuthState.Authenticated
    // Read from the current permissions at composition, not from authState. It is passed down as
    // the editing flag that shows or hides the add, edit and activate/deactivate buttons.
    val canWrite = hasPermission(currentPermissions(), Permission.CUSTOMERS_WRITE)

    // Restart the customer view model whenever the user id or the refresh counter changes.
    val refreshCounter = remember { mutableStateOf(0) }
    LaunchedEffect(authed?.user?.id, refreshCounter.value) {
        // On logout the key changes to null and the effect reruns, but authed is null, so nothing
        // is dispatched. A later login with another user id starts the view model again for that
        // user's tenant.
        authed?.let { viewModel.dispatch(CustomerViewModel.Intent.Start(it.tenantId)) }
    }
    // Bumping the counter re-runs the start effect above.
    TagFilter(arrayOf(ReportType.CUSTOMERS), onSynced = { refreshCounter.value += 1 })

    LaunchedEffect(Unit) {
        // Collected once for the life of this composable. showSnackbar suspends until the snackbar
        // is dismissed, so later effects wait behind the one on screen instead of replacing it.
        // SelectExisting needs no UI here.
        viewModel.effects.collect { effect ->
            when (effect) {
                is CustomerViewModel.Effect.ShowError -> snackbarState.showSnackbar(effect.message)
                is CustomerViewModel.Effect.Saved -> snackbarState.showSnackbar(effect.message)
                is CustomerViewModel.Effect.SelectExisting -> Unit
            }
        }
    }

    LaunchedEffect(Unit) {
        // Print preview effects use the same snackbar host. Effect types other than the two
        // message carriers are ignored on this screen.
        printViewModel.effectFlow.collect { effect ->
            when (effect) {
                is PrintPreviewViewModel.PreviewEffect.ShowError -> snackbarState.showSnackbar(effect.message)
                is PrintPreviewViewModel.PreviewEffect.ShowSnackbar -> snackbarState.showSnackbar(effect.message)
                else -> Unit
            }
        }
    }

    // The scaffold only hosts the snackbar and the body. canWrite reaches CustomerContent as its
    // isEditing flag.
    Scaffold(
        snackbarHost = { SnackbarHostContent(snackbarState) },
        content = { padding ->
            CustomerContent(canWrite, viewModel, stateHolder, printViewModel, padding)
        }
    )

    // The overlays below are composed after the scaffold and read the same collected state
    // snapshot.
    val listState = state
    val formState = listState.form
    // Form visibility depends only on state.form. Its callbacks just dispatch intents, so the form
    // leaves the screen once that field becomes null.
    if (formState != null) {
        CustomerForm(
            state = formState,
            onNameChange = { onNameChanged(viewModel, it) },
            onPhoneChange = { onPhoneChanged(viewModel, it) },
            onEmailChange = { onEmailChanged(viewModel, it) },
            onNotesChange = { onNotesChanged(viewModel, it) },
            onSubmit = { onSubmitForm(viewModel) },
            onCancel = { onCloseForm(viewModel) },
            onDeactivate = { onConfirmDialog(formState, viewModel) }
        )
    }

    // Shown while state.conflict holds a CustomerDto. The use-existing choice dispatches
    // ConfirmUseExisting and the fix-phone choice dispatches DismissConflict.
    listState.conflict?.let {
        CustomerMatchDialog(
            dto = it,
            onUseExisting = { onConfirmUseExisting(viewModel) },
            onFixPhone = { onDismissConflict(viewModel) },
        )
    }

    val printStateValue = printState
    val ticket = printStateValue.currentTicket
    // The preview needs both the showPreview flag and a ticket, so a flag without a ticket draws
    // nothing. Closing sends DismissPreview to the print view model.
    if (printStateValue.showPreview && ticket != null) {
        renderTicketPreview(
            dto = ticket,
            onEmail = ::noOp,
            onWhatsApp = ::ignore,
            onClose = { onDismissPreview(printViewModel) },
            logo = printStateValue.logoPayload,
        )
    }
}

/**
 * List layout used on medium and expanded windows while no detail is open. When showEdit is false,
 * the new-customer button and the edit and toggle buttons of every row are hidden.
 */
@Composable
private fun CustomerListContent(
    state: CustomerViewModel.State,
    showEdit: Boolean,
    onQueryChanged: (String) -> Unit,
    onAddClick: () -> Unit,
    onCustomerClick: (CustomerDto) -> Unit,
    onEditClick: (CustomerDto) -> Unit,
    onToggleActive: (CustomerDto) -> Unit
) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Clientes", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            if (showEdit) PosButton("+ Nuevo cliente", onClick = onAddClick, style = ButtonStyle.Primary)
        }
        Spacer(Modifier.height(12.dp))
        SearchBar(query = state.query, onQueryChange = onQueryChanged, modifier = Modifier.fillMaxWidth(), placeholder = "Buscar por nombre o teléfono...")
        Spacer(Modifier.height(12.dp))
        // An empty list shows one centered line that reads as loading while isLoading is true and
        // as an empty register otherwise. Rows are drawn only when the list has items.
        if (state.customers.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(
                    if (state.isLoading) "Cargando..." else "Sin clientes registrados",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            // weight(1f) makes the list take the height left below the title and search bar, so it
            // scrolls instead of overflowing the column.
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(state.customers) { customer ->
                    CustomerRow(
                        customer,
                        showEdit,
                        onView = { onCustomerClick(customer) },
                        onEdit = { onEditClick(customer) },
                        onToggle = { onToggleActive(customer) }
                    )
                }
            }
        }
    }
}

/**
 * One row per customer. Both the whole row and the Ver button call onView. The contact line falls
 * back from phone to email to a fixed text. The toggle label follows isActive: an active customer
 * shows Desactivar, an inactive one shows Activar plus an Inactivo chip.
 */
@Composable
internal fun CustomerRow(dto: CustomerDto, showEdit: Boolean, onView: () -> Unit, onEdit: () -> Unit, onToggle: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onView() }.padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(dto.name, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
            Text(
                dto.phone ?: dto.email ?: "Sin contacto",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The chip and its spacer share the same isActive test, so rows of active customers keep
        // no gap before Ver.
        if (!dto.isActive) StatusChip("Inactivo", StatusTone.Neutral)
        if (!dto.isActive) Spacer(Modifier.width(8.dp))
        PosButton("Ver", onClick = onView, style = ButtonStyle.Ghost)
        if (showEdit) {
            Spacer(Modifier.width(4.dp))
            PosButton("Editar", onClick = onEdit, style = ButtonStyle.Ghost)
            Spacer(Modifier.width(4.dp))
            PosButton(if (dto.isActive) "Desactivar" else "Activar", onClick = onToggle, style = ButtonStyle.Ghost)
        }
    }
}

// Search bar, empty states, result count and the customer list.
@Composable
private fun CustomerNamedListSection(
    state: CustomerViewModel.State,
    isSearching: Boolean,
    query: String?,
    onQueryChange: (String) -> Unit,
    onSelect: (CustomerDto) -> Unit,
) {
    // The query parameter carries the id of the customer open in detail, not search text.
    // namedCustomerItems compares it with each id to tint the selected card. The column header
    // appears only when isSearching is false.
    Column(modifier = Modifier.fillMaxSize()) {
        SearchField(
            query = state.query,
            onQueryChange = onQueryChange,
            placeholder = "Buscar por nombre o teléfono...",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 12.dp),
        )

        if (!isSearching) {
            CustomerListHeader(
                modifier = Modifier
                    .padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
            )
        }

        when {
            // The order of the cases matters. The skeleton appears only while loading with nothing
            // to show, so a reload over an existing list keeps the old rows visible.
            state.isLoading && state.customers.isEmpty() -> {
                LoadingSkeletonList(Modifier.padding(12.dp), 7)
            }
            state.customers.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // A non-blank search text selects the no-results wording and icon; a blank one
                    // selects the empty-register wording.
                    val isSearch = state.query.isNotBlank()
                    EmptyState(
                        if (isSearch) Icons.Default.Search else Icons.Default.People,
                        title = if (isSearch) "Sin resultados" else "Sin clientes",
                        message = if (isSearch) "Prueba con otro nombre o teléfono." else "Agrega tu primer cliente.",
                        level = if (isSearch) EmptyStateVariant.SearchEmpty else EmptyStateVariant.Empty,
                    )
                }
            }
            else -> {
                if (state.query.isNotBlank()) {
                    // Plural by count: a size of 1 gives 1 resultado, and a size of 3 gives 3
                    // resultados.
                    val label = "${state.customers.size} resultado" + if (state.customers.size == 1) "" else "s"
                    Text(
                        text = label,
                        style = AppTypography.caption.copy(color = AppColors.textSecondary),
                        modifier = Modifier.padding(start = 16.dp, bottom = 6.dp),
                    )
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    namedCustomerItems(state, query, onSelect)
                }
            }
        }
    }
}

/**
 * These helpers keep intent construction out of the composables, which then take plain lambdas.
 */
private fun onSearchChanged(vm: CustomerViewModel, text: String) = vm.dispatch(CustomerViewModel.Intent.Search(text))

private fun onAddClick(vm: CustomerViewModel) = vm.dispatch(CustomerViewModel.Intent.OpenForm(null))

private fun onCustomerClick(vm: CustomerViewModel, dto: CustomerDto) = vm.dispatch(CustomerViewModel.Intent.OpenDetail(dto))

private fun onEditClick(vm: CustomerViewModel, dto: CustomerDto) = vm.dispatch(CustomerViewModel.Intent.OpenForm(dto))

/**
 * Sends the opposite of the current flag, so an active customer is deactivated and an inactive one
 * is activated.
 */
private fun onToggleActive(vm: CustomerViewModel, dto: CustomerDto) = vm.dispatch(CustomerViewModel.Intent.ToggleActive(dto.id, !dto.isActive))

private fun onCloseDetailClick(vm: CustomerViewModel) = vm.dispatch(CustomerViewModel.Intent.CloseDetail)

/**
 * Does nothing when no detail is open. Otherwise it opens the form filled with the customer shown
 * in that detail.
 */
private fun onPendingEditResult(formState: State<CustomerViewModel.State>, vm: CustomerViewModel) {
    val detail = formState.value.detail
    if (detail != null) {
        vm.dispatch(CustomerViewModel.Intent.OpenForm(detail.customer))
    }
}

private fun onLoadMoreSales(vm: CustomerViewModel) = vm.dispatch(CustomerViewModel.Intent.LoadMoreSales)

/**
 * Asks the print preview view model to reprint the sale with this id. Whether a preview then
 * appears is decided by that view model's state, which Content reads.
 */
private fun onReprintClick(vm: PrintPreviewViewModel, saleId: String) = vm.handleAction(PrintPreviewViewModel.PreviewAction.Reprint(saleId))

private fun onNameChanged(vm: CustomerViewModel, v: String) = vm.dispatch(CustomerViewModel.Intent.UpdateName(v))

private fun onPhoneChanged(vm: CustomerViewModel, v: String) = vm.dispatch(CustomerViewModel.Intent.UpdatePhone(v))

private fun onEmailChanged(vm: CustomerViewModel, v: String) = vm.dispatch(CustomerViewModel.Intent.UpdateEmail(v))

private fun onNotesChanged(vm: CustomerViewModel, v: String) = vm.dispatch(CustomerViewModel.Intent.UpdateNotes(v))

private fun onSubmitForm(vm: CustomerViewModel) = vm.dispatch(CustomerViewModel.Intent.Submit)

private fun onCloseForm(vm: CustomerViewModel) = vm.dispatch(CustomerViewModel.Intent.CloseForm)

/**
 * An existing customer (non-null form id) is set inactive before the form closes. A form without
 * an id only closes. CloseForm is sent in both cases, after the toggle.
 */
private fun onConfirmDialog(form: CustomerViewModel.FormState, vm: CustomerViewModel) {
    (form.id)?.let { vm.dispatch(CustomerViewModel.Intent.ToggleActive(it, false)) }
    vm.dispatch(CustomerViewModel.Intent.CloseForm)
}

private fun onConfirmUseExisting(vm: CustomerViewModel) = vm.dispatch(CustomerViewModel.Intent.ConfirmUseExisting)

private fun onDismissConflict(vm: CustomerViewModel) = vm.dispatch(CustomerViewModel.Intent.DismissConflict)

private fun noOp() {}

private fun ignore() {}

private fun onDismissPreview(vm: PrintPreviewViewModel) {
    vm.handleAction(PrintPreviewViewModel.PreviewAction.DismissPreview)
}

private fun readListState(state: State<CustomerViewModel.State>) = state.value

private fun readFormState(state: State<PrintPreviewViewModel.PreviewState>) = state.value

private fun readCount(count: MutableState<Int>) = count.value

/**
 * Thin wrapper that gives the scaffold's snackbar slot a single call with the shared host state.
 */
@Composable
private fun SnackbarHostContent(state: SnackbarHostState) {
    SnackbarHost(state)
}

/**
 * Shows the count and last-purchase stats of the given aggregates.
 */
@Composable
private fun ContentWrapper(aggregates: CustomerAggregates) {
    StatsSection(aggregates)
}

/**
 * Runs first and then second, on the caller's thread. The bottom sheet uses it so the sheet is
 * dismissed before the chosen action runs.
 */
private fun invokeBoth(
    first: () -> Unit,
    second: () -> Unit,
) {
    first()
    second()
}

/**
 * Same order as invokeBoth; the sheet uses it for the Desactivar action.
 */
private fun invokeBothAlt(
    first: () -> Unit,
    second: () -> Unit,
) {
    first()
    second()
}

/**
 * Same order as invokeBoth; the sheet uses it for the Activar action.
 */
private fun invokeBothThird(
    first: () -> Unit,
    second: () -> Unit,
) {
    first()
    second()
}

/**
 * Forwards the customer to onSelect; customerItems uses it for a row's view tap.
 */
private fun onSelectedChanged(
    onSelect: (CustomerDto) -> Unit,
    dto: CustomerDto,
) {
    onSelect(dto)
}

/**
 * Forwards the customer to onSelect; customerItems uses it for a row's toggle button.
 */
private fun notifyCustomer(
    onSelect: (CustomerDto) -> Unit,
    dto: CustomerDto,
) {
    onSelect(dto)
}

/**
 * Clears the selection by writing null through setSelectedCustomer.
 */
private fun resetCustomerSelection(selected: MutableState<CustomerDto?>) {
    setSelectedCustomer(selected, null)
}

private fun selectedCustomer(selected: MutableState<CustomerDto?>): CustomerDto? = selected.value

private fun setSelectedCustomer(
    selected: MutableState<CustomerDto?>,
    dto: CustomerDto?,
) {
    selected.value = dto
}

/**
 * Lazy list key. Ids must be distinct within one list, because LazyColumn rejects a key used
 * twice.
 */
private fun customerKey(dto: CustomerDto): Any = dto.id

/**
 * Row wiring: a view tap and a toggle tap both call onSelect, while an edit tap only stores the
 * customer in selected. selectedOnly is passed as the row's showEdit flag.
 */
private fun LazyListScope.customerItems(
    state: CustomerViewModel.State,
    onSelect: (CustomerDto) -> Unit,
    selectedOnly: Boolean,
    selected: MutableState<CustomerDto?>,
) {
    items(state.customers, key = { customerKey(it) }) { customer ->
        CustomerRow(
            customer,
            selectedOnly,
            { onSelectedChanged(onSelect, customer) },
            { setSelectedCustomer(selected, customer) },
            { notifyCustomer(onSelect, customer) },
        )
    }
}

private fun customerKeyAlt(dto: CustomerDto): Any = dto.id

/**
 * title holds the selected customer's id, and a card is tinted when its id equals it. Ids are
 * non-null (the key lambda returns Any), so a null title tints no card.
 */
private fun LazyListScope.namedCustomerItems(
    state: CustomerViewModel.State,
    title: String?,
    onSelect: (CustomerDto) -> Unit,
) {
    items(state.customers, key = { customerKeyAlt(it) }) { customer ->
        CustomerListItem(customer, { onSelect(customer) }, isSelected = customer.id == title)
    }
}

// Sheet body: customer name followed by the edit and activate/deactivate actions.
@Composable
private fun ColumnScope.CustomerActionsContent(
    dto: CustomerDto,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
) {
    // Every action first runs onDismiss and then its own callback, so the sheet closes in the same
    // tap that starts the action.
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
        Text(
            text = dto.name,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            style = PosTypography.title.copy(color = PosColors.textPrimary, fontWeight = FontWeight.SemiBold),
        )
        ActionButton(Icons.Default.Edit, "Editar", PosColors.textPrimary) { invokeBoth(onDismiss, onEdit) }
        // Only one of Desactivar or Activar is offered, chosen by isActive. Desactivar is drawn in
        // the danger color.
        if (dto.isActive) {
            ActionButton(Icons.Default.Block, "Desactivar", PosColors.danger) { invokeBothAlt(onDismiss, onToggle) }
        } else {
            ActionButton(Icons.Default.CheckCircle, "Activar", PosColors.textPrimary) { invokeBothThird(onDismiss, onToggle) }
        }
    }
}

/**
 * Passes the callbacks in the sheet's own parameter order. With no RowScope receiver here, the
 * call resolves to the bottom-sheet CustomerActions.
 */
@Composable
private fun CustomerActionsWrapper(
    dto: CustomerDto,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
) {
    CustomerActions(dto, onEdit, onToggle, onDismiss)
}

@Composable
private fun ActionButtonWrapper(
    icon: ImageVector,
    label: String,
    color: Color,
    onClick: () -> Unit,
) {
    ActionButton(icon, label, color, onClick)
}

/**
 * Reads the index held in a MutableState through readCount.
 */
fun selectedCustomerIndex(selected: MutableState<Int>): Int = readCount(selected)

fun setSelectedIndex(selected: MutableState<Int>, index: Int) {
    selected.value = index
}

/**
 * Maps its three callbacks positionally onto CustomerRow: onEdit becomes the view action, onToggle
 * the edit action, and onDelete the toggle action.
 */
@Composable
fun CustomerRow2Access(
    dto: CustomerDto,
    selectedOnly: Boolean,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    CustomerRow(dto, selectedOnly, onEdit, onToggle, onDelete)
}

/**
 * Writes the given customer, or null, through setSelectedCustomer.
 */
fun updateSelectedCustomer(
    selected: MutableState<CustomerDto?>,
    dto: CustomerDto?,
) {
    setSelectedCustomer(selected, dto)
}

// ── Customer Detail Content ──

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CustomerDetailContent(
    detail: CustomerViewModel.DetailState,
    showNotes: Boolean,
    onEdit: () -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
    onNotes: (String) -> Unit,
) {
    // Detail view: a header with the name and client-since date, a contact line, stats, then the
    // sales list. showNotes gates only the edit icon. onNotes receives the id of a tapped sale,
    // and onSave is the load-more action.
    val c = detail.customer

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
    ) {
        // Name + actions
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // weight(1f) inside the FlowRow lets the name column take the rest of the line, which
            // pushes the icons to its end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = c.name,
                    style = MaterialTheme.typography.titleLarge,
                )
                // createdAt goes through formatDate, so a missing or unparsable value prints as a
                // dash.
                Text(
                    text = "Cliente desde ${formatDate(c.createdAt)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The edit action appears only with write rights; close is always offered.
            if (showNotes) {
                IconButton(onClick = onEdit) {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = null,
                    )
                }
            }
            IconButton(onClick = onClose) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                )
            }
        }

        // Contact info
        val infoLine = listOfNotNull(
            c.phone,
            c.email,
            c.notes?.takeIf { it.isNotBlank() },
        ).joinToString(" · ")
        // Phone, email and non-blank notes are joined with a middle dot, and nulls are skipped.
        // For example, phone 555, no email and notes Regular give 555 · Regular. When the result
        // is blank, the line and its spacer are left out.
        if (infoLine.isNotBlank()) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = infoLine,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Stats section
        Spacer(modifier = Modifier.height(16.dp))
        // CustomerStatsSection needs a RowScope for its weights, hence the Row. Its three blocks
        // split the width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) { CustomerStatsSection(detail.aggregates) }

        // Purchases section
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "Ventas",
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // With no sales, a centered message takes the remaining height in place of the list.
        if (detail.sales.isEmpty()) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Sin compras registradas",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // The list holds the sale rows, an optional load-more row, and a final close button.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // A tap on a sale reprints its ticket.
                purchaseItems(detail, { onNotes(it.saleId) }, onSave)
                // Last item: a close button that calls the same onClose as the header icon.
                item {
                    TextButton(onClick = onClose) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = null,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Summary of purchase count and last purchase date. FlowRow moves the second column to a new line
 * when the width is short.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun StatsSection(
    aggregates: CustomerAggregates,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column {
            Text(
                text = "Total ventas",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                text = aggregates.purchaseCount.toString(),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Column {
            Text(
                text = "Última compra",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                text = formatDate(aggregates.lastPurchaseAt),
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/**
 * Formats an ISO-8601 instant string as day/month/year in the device's time zone, zero-padding day
 * and month (day 5 gives 05). Null input and any parse failure both give an em dash instead of
 * throwing. The zone conversion can move the day away from the UTC date in the string.
 */
fun formatDate(value: String?): String {
    if (value == null) return "—"
    return runCatching {
        val instant = Instant.parse(value)
        val local = instant.toLocalDateTime(TimeZone.currentSystemDefault())
        val dd = local.dayOfMonth.toString().padStart(2, '0')
        val mm = local.monthNumber.toString().padStart(2, '0')
        "$dd/$mm/${local.year}"
    }.getOrNull() ?: "—"
}

// Picks the layout for the current window size; the detail replaces the list when a customer is open.
@Composable
private fun CustomerScreenContent(
    state: CustomerViewModel.State,
    showNotes: Boolean,
    onQueryChange: (String) -> Unit,
    onNewCustomer: () -> Unit,
    onSelectCustomer: (CustomerDto) -> Unit,
    onEditCustomer: (CustomerDto) -> Unit,
    onDeleteCustomer: (CustomerDto) -> Unit,
    onEdit: () -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
    onNotes: (String) -> Unit,
) {
    // isExpanded is tested before isMedium. Any window that is neither falls to the last branch.
    val windowSize = LocalWindowSizeClass.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(EnaroPalette.background),
    ) {
        // The expanded and medium branches are identical: while state.detail is set, the detail
        // replaces the list; otherwise the list shows.
        if (windowSize.isExpanded) {
            val selected = state.detail
            if (selected == null) {
                CustomerListContent(
                    state, showNotes, onQueryChange, onNewCustomer,
                    onSelectCustomer, onEditCustomer, onDeleteCustomer,
                )
            } else {
                CustomerDetailContent(selected, showNotes, onEdit, onSave, onClose, onNotes)
            }
        } else if (windowSize.isMedium) {
            val selected = state.detail
            if (selected == null) {
                CustomerListContent(
                    state, showNotes, onQueryChange, onNewCustomer,
                    onSelectCustomer, onEditCustomer, onDeleteCustomer,
                )
            } else {
                CustomerDetailContent(selected, showNotes, onEdit, onSave, onClose, onNotes)
            }
        } else {
            // The named arguments select the split list-and-detail overload of
            // CustomerListContent. showNotes becomes canAdd, onClose becomes the back action,
            // onSave becomes the load-more action, and onNotes becomes the sale tap.
            CustomerListContent(
                state, showNotes, onQueryChange, onNewCustomer,
                onSelectCustomer, onBackClick = onClose, onSaveClick = onSave, onNotesChanged = onNotes,
            )
        }
    }
}

/**
 * List with a local selection. In selectable mode a tap calls onSelect and a floating add button
 * appears. Otherwise taps, edits and toggles only store the customer, which opens the actions
 * sheet where onEdit or onToggle finally run.
 */
@Composable
private fun CustomerList(
    state: CustomerViewModel.State,
    selectable: Boolean,
    onQueryChange: (String) -> Unit,
    onAdd: () -> Unit,
    onSelect: (CustomerDto) -> Unit,
    onEdit: (CustomerDto) -> Unit,
    onToggle: (CustomerDto) -> Unit,
) {
    // Cliente seleccionado para acciones administrativas (editar / activar-desactivar).
    var selectedCustomer by remember { mutableStateOf<CustomerDto?>(null) }

    // The outer Box lets the floating button overlay the column at its bottom end.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            SearchBarWithPlaceholder(
                query = state.query,
                onQueryChange = onQueryChange,
                placeholder = "Buscar por nombre o teléfono...",
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
            )

            // La cabecera de la lista solo se muestra fuera del modo de seleccion.
            if (!selectable) {
                CustomerListHeader(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp))
            }

            // Cantidad de resultados cuando hay busqueda activa con datos
            if (state.query.isNotBlank() && state.customers.isNotEmpty()) {
                Text(
                    text = "${state.customers.size} resultado${if (state.customers.size == 1) "" else "s"}",
                    modifier = Modifier.padding(start = 18.dp, bottom = 4.dp),
                    style = PosTypography.caption.copy(color = PosColors.textSecondary),
                )
            }

            when {
                // The skeleton shows only while loading an empty list. A loaded but empty list
                // shows one of two banners, chosen by the query.
                state.isLoading && state.customers.isEmpty() ->
                    SkeletonList(rows = 6, modifier = Modifier.padding(horizontal = 16.dp))
                state.customers.isEmpty() ->
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        if (state.query.isBlank()) {
                            // The banner offers a Nuevo cliente action only in selectable mode.
                            StatusBanner(
                                icon = Icons.Default.People,
                                title = "Sin clientes registrados",
                                message = "Agrega tu primer cliente para asociarlo a tus ventas y llevar su historial.",
                                action = if (selectable) BannerAction("Nuevo cliente", onAdd) else null,
                            )
                        } else {
                            StatusBanner(
                                icon = Icons.Default.Search,
                                title = "Sin resultados",
                                message = "No encontramos clientes que coincidan con tu búsqueda.",
                                level = BannerIllustration.SearchEmpty,
                            )
                        }
                    }
                else ->
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 96.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // No item keys are given here, so rows are tracked by position.
                        items(state.customers) { customer ->
                            CustomerRow(
                                dto = customer,
                                showEdit = selectable,
                                onView = {
                                    if (selectable) onSelect(customer) else selectedCustomer = customer
                                },
                                onEdit = { selectedCustomer = customer },
                                onToggle = { selectedCustomer = customer },
                            )
                        }
                    }
            }
        }

        // The floating button is hidden on an empty list. With a blank query, the empty banner
        // carries the add action instead.
        if (selectable && state.customers.isNotEmpty()) {
            FloatingActionButton(
                onClick = onAdd,
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                containerColor = PosColors.primary,
                contentColor = PosColors.surface,
            ) {
                Icon(Icons.Default.Add, contentDescription = null)
            }
        }
    }

    // A non-null selection opens the sheet. Dismissing it, by gesture or through either action,
    // resets the selection to null, which removes the sheet.
    selectedCustomer?.let { selected ->
        CustomerActions(
            dto = selected,
            onEdit = { onEdit(selected) },
            onToggle = { onToggle(selected) },
            onDismiss = { selectedCustomer = null },
        )
    }
}

/**
 * Modal sheet with the name and the actions for one customer. The dismiss request and each action
 * all lead to onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CustomerActions(
    dto: CustomerDto,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = PosColors.surface,
    ) {
        CustomerActionsContent(
            dto = dto,
            onEdit = onEdit,
            onToggle = onToggle,
            onDismiss = onDismiss,
        )
    }
}

// Customer list column and detail panel.
@Composable
private fun CustomerListContent(
    state: CustomerViewModel.State,
    canAdd: Boolean,
    onQueryChange: (String) -> Unit,
    onAddClick: () -> Unit,
    onCustomerClick: (CustomerDto) -> Unit,
    onBackClick: () -> Unit,
    onSaveClick: () -> Unit,
    onNotesChanged: (String) -> Unit,
) {
    // Id of the customer open in detail, or null. It is passed down as the list's selected id so
    // the matching card is tinted.
    val selectedId = state.detail?.customer?.id

    Column(modifier = Modifier.fillMaxSize()) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Clientes",
                style = EnaroTypography.HeadlineTextStyle.copy(
                    color = EnaroPalette.Carbon,
                    fontWeight = FontWeight.SemiBold,
                ),
                modifier = Modifier.weight(1f),
            )
            if (canAdd) {
                PosButton(
                    text = "+ Nuevo cliente",
                    onClick = onAddClick,
                    style = ButtonStyle.Primary,
                )
            }
        }
        Divider(color = EnaroPalette.Border)

        // The list column is fixed at 340dp. The detail panel takes the rest of the width after a
        // one-dp separator.
        Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Customer list column
            Box(modifier = Modifier.width(340.dp).fillMaxHeight()) {
                // isSearching is true for non-blank search text, and it hides the column header.
                CustomerNamedListSection(
                    state = state,
                    isSearching = state.query.isNotBlank(),
                    query = selectedId,
                    onSelect = onCustomerClick,
                    onQueryChange = onQueryChange,
                )
            }

            // Vertical separator
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(EnaroPalette.Border),
            )

            // Detail panel
            Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // The panel stays empty while no detail is open. This layout offers no edit, so the
                // detail's edit action is hidden.
                state.detail?.let {
                    CustomerDetailContent(
                        detail = it,
                        showNotes = false,
                        onEdit = {},
                        onSave = onSaveClick,
                        onClose = onBackClick,
                        onNotes = onNotesChanged,
                    )
                }
            }
        }
    }
}

// Scaffold body: lays out the customer list inside the padding given by the scaffold.
@Composable
private fun CustomerContent(
    isEditing: Boolean,
    viewModel: CustomerViewModel,
    state: ComposeState<CustomerViewModel.State>,
    printViewModel: PrintPreviewViewModel,
    paddingValues: PaddingValues
) {
    // Lambdas are passed positionally in CustomerScreenContent's order: search, add, select, edit,
    // toggle active, edit the open detail, load more sales, close detail, reprint.
    Box(modifier = Modifier.padding(paddingValues).fillMaxSize()) {
        // The edit callback reads state.value.detail when it runs, so it edits the customer open
        // now rather than the one at composition time.
        CustomerScreenContent(
            state.value,
            isEditing,
            { onSearchChanged(viewModel, it) },
            { onAddClick(viewModel) },
            { onCustomerClick(viewModel, it) },
            { onEditClick(viewModel, it) },
            { onToggleActive(viewModel, it) },
            { onPendingEditResult(state, viewModel) },
            { onLoadMoreSales(viewModel) },
            { onCloseDetailClick(viewModel) },
            { onReprintClick(printViewModel, it) }
        )
    }
}

/**
 * Header content for a detail. The back button and the name share the weighted part of the row,
 * and the edit button follows only when canEdit is true. A RowScope is required for the weight.
 */
@Composable
private fun RowScope.CustomerActions(
    canEdit: Boolean,
    onEdit: () -> Unit,
    onBack: () -> Unit,
    customer: CustomerDto
) {
    Row(
        modifier = Modifier.weight(1f),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PosButton(
            text = "<- Volver",
            onClick = onBack,
            style = ButtonStyle.Ghost
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = customer.name,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )
    }
    if (canEdit) {
        PosButton(
            text = "Editar",
            onClick = onEdit,
            style = ButtonStyle.Secondary
        )
    }
}

/**
 * Three equal-width stat blocks. Null aggregates show a zero total, a zero count and a dash for
 * the last visit.
 */
@Composable
private fun RowScope.CustomerStatsSection(
    aggregates: CustomerAggregates?
) {
    TableHeaderBlock(
        label = "Total comprado",
        value = MoneyFormatter.formatCents(aggregates?.totalCents ?: 0L),
        modifier = Modifier.weight(1f)
    )
    TableHeaderBlock(
        label = "Compras",
        value = (aggregates?.purchaseCount ?: 0L).toString(),
        modifier = Modifier.weight(1f)
    )
    TableHeaderBlock(
        label = "Última visita",
        value = formatDate(aggregates?.lastPurchaseAt),
        modifier = Modifier.weight(1f)
    )
}

/**
 * While loadingMore is true, the button is disabled and relabelled, so it cannot be pressed again
 * until that flag clears.
 */
@Composable
private fun LoadMoreButton(state: DetailState, onLoadMore: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        PosButton(
            text = if (state.loadingMore) "Cargando..." else "Cargar más",
            onClick = onLoadMore,
            style = ButtonStyle.Secondary,
            enabled = !state.loadingMore
        )
    }
}

/**
 * Row wiring: onSelect for the view tap, onEdit for the edit button, and onDelete for the toggle
 * button. Rows are keyed by id like the other lists.
 */
private fun LazyListScope.customerItems(
    state: CustomerViewModel.State,
    canEdit: Boolean,
    onSelect: (CustomerDto) -> Unit,
    onEdit: (CustomerDto) -> Unit,
    onDelete: (CustomerDto) -> Unit
) {
    items(state.customers, key = { it.id }) { customer ->
        CustomerRow(
            customer,
            canEdit,
            { onSelect(customer) },
            { onEdit(customer) },
            { onDelete(customer) }
        )
    }
}

private fun LazyListScope.purchaseItems(
    state: DetailState,
    onPurchaseClick: (SaleSummary) -> Unit,
    onLoadMore: () -> Unit
) {
    // Sale rows are keyed by saleId, so those ids must be distinct within the loaded sales.
    items(state.sales, key = { it.saleId }) { purchase ->
        PurchaseRow(purchase, onPurchaseClick)
    }
    // The load-more row is only shown while more purchases remain.
    if (state.canLoadMore) {
        item {
            LoadMoreButton(state, onLoadMore)
        }
    }
}

/**
 * One line per sale with its folio, formatted creation date and total. A tap passes the whole
 * SaleSummary to onClick.
 */
@Composable
private fun PurchaseRow(sale: SaleSummary, onClick: (SaleSummary) -> Unit) {
    ListItem(
        headlineContent = { Text(text = sale.folio) },
        supportingContent = { Text(text = formatDate(sale.createdAt)) },
        trailingContent = { Text(text = MoneyFormatter.formatCents(sale.totalCents)) },
        modifier = Modifier.clickable { onClick(sale) },
    )
}

/**
 * Column titles above the list; both columns take equal width.
 */
@Composable
private fun CustomerListHeader(modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth()) {
        Text("Cliente", Modifier.weight(1f), style = PosTypography.caption.copy(color = PosColors.textSecondary))
        Text("Contacto", Modifier.weight(1f), style = PosTypography.caption.copy(color = PosColors.textSecondary))
    }
}

// Initial of the customer's name in a round badge.
@Composable
internal fun CustomerHeader(customer: CustomerDto, avatarSize: Dp) {
    Box(
        Modifier.size(avatarSize).clip(CircleShape).background(PosColors.primary),
        contentAlignment = Alignment.Center,
    ) {
        // take(1) yields at most the first character without failing on a short name, and it is
        // uppercased for display.
        Text(customer.name.take(1).uppercase(), color = PosColors.surface, fontWeight = FontWeight.SemiBold)
    }
}

// Customer card: avatar, name and phone; a selected card is tinted.
@Composable
internal fun CustomerListItem(
    dto: CustomerDto,
    onClick: () -> Unit,
    isSelected: Boolean = false,
    trailingContent: @Composable () -> Unit = {},
) {
    // The row is clipped before background and click, so both the selection tint and the ripple
    // follow the rounded corners.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .background(if (isSelected) PosColors.surfaceVariant else PosColors.surface)
            .clickable(onClick = onClick).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CustomerHeader(dto, 36.dp)
        Column(Modifier.weight(1f)) {
            Text(dto.name, fontWeight = FontWeight.Medium, maxLines = 1)
            Text(dto.phone ?: dto.email ?: "Sin contacto", style = PosTypography.caption.copy(color = PosColors.textSecondary))
        }
        // Optional trailing slot, empty by default.
        trailingContent()
    }
}

/**
 * Full-width clickable sheet row. The same color tints both the icon and the label.
 */
@Composable
private fun ActionButton(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = color)
        Text(label, color = color)
    }
}
