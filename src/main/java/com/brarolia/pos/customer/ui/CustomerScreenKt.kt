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

@Composable
fun Content(
    viewModel: CustomerViewModel = koinInject(),
    loginViewModel: LoginViewModel = koinInject(),
    printViewModel: PrintPreviewViewModel = koinInject(),
) {
    val state by viewModel.state.collectAsState()
    val printState by printViewModel.stateFlow.collectAsState()
    val authState by loginViewModel.stateFlow.collectAsState()
    val snackbarState = remember { SnackbarHostState() }
    val authed = authState as? AuthState.Authenticated
    val canWrite = currentPermissions().hasPermission(Permission.CUSTOMERS_WRITE)

    // Restart the customer view model whenever the user id or the refresh counter changes.
    val refreshCounter = remember { mutableStateOf(0) }
    LaunchedEffect(authed?.user?.id, refreshCounter.value) {
        // While the user is signed out the effect still re-runs, but nothing is dispatched. Start
        // always carries the tenant of the current session.
        authed?.let { viewModel.dispatch(CustomerViewModel.Intent.Start(it.tenantId)) }
    }
    // Bumping the counter re-runs the start effect above.
    TagFilter(ReportType.CUSTOMERS, onRefresh = { refreshCounter.value += 1 })

    // This collector starts once, when the screen enters composition, and lives as long as the
    // screen does. showSnackbar suspends until the message is dismissed, so later effects wait
    // their turn.
    LaunchedEffect(Unit) {
        viewModel.effects.collect { effect ->
            when (effect) {
                is CustomerViewModel.Effect.ShowError -> snackbarState.showSnackbar(effect.message)
                is CustomerViewModel.Effect.ShowInfo -> snackbarState.showSnackbar(effect.message)
            }
        }
    }

    // This shares the same SnackbarHostState as the customer effects, so messages from both view
    // models show one at a time instead of overlapping.
    LaunchedEffect(Unit) {
        printViewModel.effectFlow.collect { effect ->
            when (effect) {
                is PrintPreviewViewModel.Effect.ShowError -> snackbarState.showSnackbar(effect.message)
                is PrintPreviewViewModel.Effect.ShowInfo -> snackbarState.showSnackbar(effect.message)
            }
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHostContent(snackbarState) },
        content = { padding ->
            CustomerContent(canWrite, viewModel, state, printViewModel, padding)
        }
    )

    // The delegated state is read into plain locals so that the null checks below and the values
    // passed on come from one snapshot.
    val listState = state
    val formState = listState.form
    // The form is drawn after the Scaffold, so it sits above the list and shows only while the
    // state holds a form.
    if (formState != null) {
        if (LocalWindowSizeClass.current.isCompact()) {
            CompactCustomerForm(
                formState = formState,
                onFilterChanged = viewModel::onFilterChanged,
                onSortChanged = viewModel::onSortChanged,
                onAddressChanged = viewModel::onAddressChanged,
                onNotesChanged = viewModel::onNotesChanged,
                onSaveClick = viewModel::onSaveClick,
                onDismiss = viewModel::onDismissDialog,
                onConfirm = { viewModel.onConfirmDialog(formState) }
            )
        } else {
            CustomerForm(
                formState = formState,
                onFilterChanged = viewModel::onFilterChanged,
                onSortChanged = viewModel::onSortChanged,
                onAddressChanged = viewModel::onAddressChanged,
                onNotesChanged = viewModel::onNotesChanged,
                onSaveClick = viewModel::onSaveClick,
                onDismiss = viewModel::onDismissDialog,
                onConfirm = { viewModel.onConfirmDialog(formState) }
            )
        }
    }

    listState.selectedCustomer?.let {
        CustomerMatchDialog(
            customer = it,
            onCancel = viewModel::onClearSearch,
            onSelectFirst = viewModel::onReloadClick,
        )
    }

    val printStateValue = printState
    val ticket = printStateValue.ticket
    // The preview needs both the visibility flag and a ticket, and stays hidden if either is
    // missing.
    if (printStateValue.isPreviewVisible && ticket != null) {
        renderTicketPreview(
            ticket = ticket,
            onAddNewCustomerClick = ::noOp,
            onCheckoutOrPreviewClick = ::ignore,
            onFormCleared = printViewModel::onFormCleared,
            modifier = printStateValue.previewModifier,
        )
    }
}
