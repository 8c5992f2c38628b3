/*
 * Composes the sales history screen plus the print and post-sale dialogs shared with other
 * screens. SalesHistoryScreen takes the authenticated session and passes tenant, void permission
 * and a checkout view model to SalesHistoryContent. That function collects HistoryViewModel state,
 * bundles it with callbacks into SalesHistoryArgs, and lays out the filter bar, totals, paged list
 * and a detail pane. Voiding goes from the detail through VoidSaleDialog to the checkout view
 * model, whose effects are collected together with voidedCount so the page reloads. PrintDialogs
 * draws whatever PrintPreviewViewModel state asks for, and PostSaleStep turns a confirmed sale
 * into an automatic print, a result dialog, or both.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.auth.model.AuthState
import com.brarolia.pos.auth.model.LoginViewModel
import com.brarolia.pos.cart.CheckoutViewModel
import com.brarolia.pos.cashclose.ui.PostSaleInfo
import com.brarolia.pos.core.access2.currentPermissions
import com.brarolia.pos.core.access2.hasPermission
import com.brarolia.pos.core.binding.DeviceCode
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.ui.components.PaginationControls
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.postsale.PostSaleDecision
import com.brarolia.pos.postsale.PostSaleMode
import com.brarolia.pos.postsale.PrintPreviewViewModel
import com.brarolia.pos.postsale.PrintPreviewViewModel.PreviewAction
import com.brarolia.pos.printer.service.PrinterService
import com.brarolia.pos.shared.api.dto.SaleDto
import com.brarolia.pos.shared.api.rbac.Permission
import com.brarolia.pos.sync.ConnectivityObserver
import com.brarolia.pos.sync.SaleStatusFilter
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

/**
 * Sales history (AppRoute.SalesHistory): filter by folio, dates and status, 20 sales a page with
 * totals, a sale's detail, reprint, void when the role may, and the printer settings.
 */
@Composable
fun SalesHistoryScreen(
    onNavigateBack: () -> Unit,
    loginViewModel: LoginViewModel = koinInject(),
    deviceCode: DeviceCode = koinInject(),
) {
    // Until the login state is Authenticated, nothing is drawn; collectAsState recomposes this
    // when the state changes.
    val auth = loginViewModel.stateFlow.collectAsState().value as? AuthState.Authenticated ?: return
    // canVoid is recomputed on each recomposition from the login view model's current permissions.
    SalesHistoryContent(
        tenantId = auth.tenantId,
        canVoid = hasPermission(currentPermissions(loginViewModel), Permission.SALES_VOID),
        onNavigateBack = onNavigateBack,
        checkoutViewModel = koinInject { parametersOf(auth.tenantId, auth.user.id, deviceCode.code) },
    )
}

/**
 * Owns the screen-local state: the void target, the two selections and a void counter. The history
 * data itself lives in HistoryViewModel.
 */
@Composable
private fun SalesHistoryContent(
    tenantId: String,
    canVoid: Boolean,
    onNavigateBack: () -> Unit,
    checkoutViewModel: CheckoutViewModel,
    historyViewModel: HistoryViewModel = koinInject(),
    printViewModel: PrintPreviewViewModel = koinInject(),
) {
    val state by historyViewModel.stateFlow.collectAsState()
    // One snackbar host serves both the checkout effects and the print dialogs' effects.
    val snackbar = remember { SnackbarHostState() }
    // Counts voided sales; each one reloads the page so the sale shows its new status.
    val voidedCount = remember { mutableIntStateOf(0) }
    // Id of the sale whose void dialog is open; null means no dialog.
    val voidTarget = remember { mutableStateOf<String?>(null) }
    // selectedId drives the wide two-pane layout and selectedSale the compact one, so the two
    // selections are kept apart.
    val selectedId = remember { mutableStateOf<String?>(null) }
    val selectedSale = remember { mutableStateOf<SaleDto?>(null) }
    // Runs on first composition, when the tenant changes, and after each void. It closes the void
    // dialog and reloads the current filter and page, so a voided sale shows its new status
    // without leaving the page.
    LaunchedEffect(tenantId, voidedCount.value) {
        voidTarget.value = null
        historyViewModel.load(tenantId, state.filter, state.page.page)
    }
    // Keyed on the view model instance, so collection restarts only if a different checkout view
    // model is injected.
    LaunchedEffect(checkoutViewModel) { checkoutViewModel.effects.collect(SaleEffectCollector(snackbar, voidedCount)) }

    // onFilterChange omits the page, so HistoryViewModel.load falls back to page 0 and any filter
    // change starts from the first page. onGoToPage keeps the filter and changes only the page.
    val args = SalesHistoryArgs(
        sales = state.page.sales,
        returnedSaleIds = state.returnedSaleIds,
        canVoid = canVoid,
        onReprint = { printViewModel.handleAction(PreviewAction.Reprint(it)) },
        onVoid = { voidTarget.value = it },
        onNavigateBack = onNavigateBack,
        onPrinterConfig = { printViewModel.handleAction(PreviewAction.ShowPrinterConfig) },
        filter = state.filter,
        onFilterChange = { historyViewModel.load(tenantId, it) },
        page = state.page.page,
        totalPages = state.page.totalPages,
        totalCount = state.page.totalCount,
        totalCents = state.page.totalCents,
        onGoToPage = { historyViewModel.load(tenantId, state.filter, it) },
    )
    val compact = LocalWindowSizeClass.current.isCompact
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = args.onNavigateBack, content = ActionButtonsContent.backContent)
                Text("Historial de ventas", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                IconButton(onClick = args.onPrinterConfig, content = ActionButtonsContent.configurePrinterContent)
            }
            HistoryFilterBar(args)
            // The count and the sum come from the loaded SalesPage, with the sum formatted as
            // money from cents.
            Text(
                "${args.totalCount} ventas · ${MoneyFormatter.formatCents(args.totalCents)}",
                Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                fontWeight = FontWeight.SemiBold,
            )
            // A failed load only sets error, so the previous page stays listed under the message.
            state.error?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
            HorizontalDivider()
            // Compact windows show the list or, once a card is tapped, that sale's detail.
            val detail = if (compact) selectedSale.value?.id else selectedId.value
            // The detail is looked up in the current page only. A selected sale that is not among
            // the loaded sales, for example after paging, gives null and no detail.
            val sale = args.sales.firstOrNull { it.id == detail }
            Row(Modifier.fillMaxSize()) {
                // Wide windows always show the list at 45% width; compact windows show it at full
                // width only while no sale is open.
                if (!compact || sale == null) {
                    Column(Modifier.weight(if (compact) 1f else 0.45f).fillMaxSize()) {
                        LazyColumn(Modifier.weight(1f)) {
                            // Compact rows get selectedSale and wide rows get selectedId, the same
                            // states the detail lookup above reads.
                            items(
                                args.sales.size,
                                itemContent = if (compact) VoidedSaleRowItem(args.sales, args, selectedSale)
                                else SaleRowItem(args.sales, args, selectedId),
                            )
                        }
                        // Previous and Next reload through onGoToPage with the current filter.
                        PaginationControls(
                            currentPage = args.page,
                            totalPages = args.totalPages,
                            onPrevious = { args.onGoToPage(args.page - 1) },
                            onNext = { args.onGoToPage(args.page + 1) },
                        )
                    }
                }
                // Wide windows fill the 55% detail pane with a placeholder until a card is chosen.
                if (!compact && sale == null) EmptySaleState(Modifier.weight(0.55f))
                if (sale != null) {
                    Column(Modifier.weight(if (compact) 1f else 0.55f)) {
                        // Clearing selectedSale brings back the list in compact windows.
                        if (compact) TextButton(onClick = { selectedSale.value = null }) { Text("Volver a la lista") }
                        SaleDetail(
                            dto = sale,
                            isReturned = sale.id in args.returnedSaleIds,
                            canVoid = args.canVoid,
                            onReprint = { args.onReprint(sale.id) },
                            onVoid = { args.onVoid(sale.id) },
                        )
                    }
                }
            }
        }
    }
    // The dialog and the collection of the checkout uiState exist only while voidTarget is set.
    // Confirm does not close the dialog. It closes when a void changes voidedCount and the effect
    // above clears voidTarget; otherwise it stays open and shows voidError.
    voidTarget.value?.let { saleId ->
        val checkoutState by checkoutViewModel.uiState.collectAsState()
        VoidSaleDialog(
            error = checkoutState.voidError,
            onConfirm = { reason -> checkoutViewModel.voidSale(saleId, reason) },
            onDismiss = { voidTarget.value = null },
        )
    }
    // The preview, print error and printer settings started by this screen's reprint and settings
    // buttons are drawn here.
    PrintDialogs(printViewModel, snackbar)
}

@Composable
private fun HistoryFilterBar(args: SalesHistoryArgs) {
    val filter = args.filter
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every edit calls onFilterChange with a copy of the filter, so each keystroke starts
            // a new load at page 0. HistoryViewModel shows the new filter at once and drops stale
            // pages.
            PosTextField(filter.folio, { args.onFilterChange(filter.copy(folio = it)) }, Modifier.weight(1f), label = "Folio", dense = true)
            // Dates stay raw text here with no format check; the label only suggests AAAA-MM-DD.
            PosTextField(filter.dateFrom, { args.onFilterChange(filter.copy(dateFrom = it)) }, Modifier.weight(1f), label = "Desde (AAAA-MM-DD)", dense = true)
            PosTextField(filter.dateTo, { args.onFilterChange(filter.copy(dateTo = it)) }, Modifier.weight(1f), label = "Hasta (AAAA-MM-DD)", dense = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per SaleStatusFilter entry. The chip equal to filter.status is shown
            // selected, and tapping another replaces it.
            SaleStatusFilter.entries.forEach { status ->
                FilterChip(
                    selected = filter.status == status,
                    onClick = { args.onFilterChange(filter.copy(status = status)) },
                    label = { Text(status.label) },
                )
            }
        }
    }
}

/** Asks for the reason; the checkout view model refuses a sale already voided or with returns. */
@Composable
private fun VoidSaleDialog(error: String?, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    // The reason starts empty each time the dialog opens, because the dialog leaves composition
    // whenever voidTarget is cleared.
    val reason = remember { mutableStateOf("") }
    // Confirm stays disabled while the reason is blank and sends it trimmed; for example, "  error
    // de cobro " becomes "error de cobro".
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(reason.value.trim()) }, enabled = reason.value.isNotBlank()) { Text("Anular venta") }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = CancelButtonContent.content) },
        title = { Text("Anular venta") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PosTextField(reason.value, { reason.value = it }, Modifier.fillMaxWidth(), label = "Motivo")
                // The checkout view model's voidError shows under the field while the dialog stays
                // open.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/**
 * The dialogs the print view model drives: ticket preview, print error, e-mail and WhatsApp
 * sharing, and the printer and ticket settings. Its effects are shown in [snackbar].
 */
@Composable
fun PrintDialogs(
    printViewModel: PrintPreviewViewModel,
    snackbar: SnackbarHostState,
    // The collector closes each share dialog once its send succeeds.
    emailOpen: MutableState<Boolean> = remember { mutableStateOf(false) },
    whatsAppOpen: MutableState<Boolean> = remember { mutableStateOf(false) },
) {
    // Reads the print view model's state and connectivity on every change; each dialog below
    // appears only while its state flag is set.
    val state by printViewModel.stateFlow.collectAsState()
    val online by koinInject<ConnectivityObserver>().online.collectAsState()
    // Keyed on the view model, so effects are collected once per instance and routed to the
    // snackbar and the two share flags.
    LaunchedEffect(printViewModel) { printViewModel.effectFlow.collect(PreviewEffectCollector(snackbar, emailOpen, whatsAppOpen)) }
    val ticket = state.currentTicket
    val saleId = state.currentSaleId
    // The preview needs both the flag and a ticket; a flag with no ticket shows nothing.
    if (state.showPreview && ticket != null) {
        renderTicketPreview(
            dto = ticket,
            onEmail = { emailOpen.value = true },
            onWhatsApp = { whatsAppOpen.value = true },
            onClose = { printViewModel.handleAction(PreviewAction.DismissPreview) },
            logo = state.logoPayload,
            // Sending is the backend's to allow: it answers 403 when the plan lacks it.
            canSend = saleId != null,
            hasInternet = online,
        )
        // Sharing needs a sale id, so the share dialogs are composed only when one is known.
        if (saleId != null) {
            ShareDialogs(printViewModel, saleId, ticket.folio, ticket.totalCents, ticket.businessName, emailOpen, whatsAppOpen)
        }
    }
    if (state.showPrintError) {
        // With no current ticket the folio is empty, and View ticket does nothing while
        // printErrorSaleId is null.
        ShowPrinterError(
            title = state.printErrorMessage,
            folio = ticket?.folio.orEmpty(),
            onRetry = { printViewModel.handleAction(PreviewAction.RetryPrint) },
            onViewTicket = { state.printErrorSaleId?.let { printViewModel.handleAction(PreviewAction.ViewTicketFromError(it)) } },
            onDismiss = { printViewModel.handleAction(PreviewAction.DismissPrintError) },
        )
    }
    if (state.showPrinterConfig) PrinterSettingsDialog(printViewModel)
}

/**
 * The post-sale step of the sale just confirmed ([confirmed] holds its id and folio): the ticket
 * prints at once (AUTO_PRINT) or "Venta registrada" offers print, drawer, e-mail and WhatsApp.
 */
@Composable
fun PostSaleStep(
    confirmed: MutableState<Pair<String, String>?>,
    modifier: Modifier = Modifier,
    onContinue: () -> Unit = {},
    printViewModel: PrintPreviewViewModel = koinInject(),
    printerService: PrinterService = koinInject(),
) {
    val snackbar = remember { SnackbarHostState() }
    // printJob holds the sale shown in the result dialog. The two flags are also passed to
    // PrintDialogs below, so the result dialog and the ticket preview open the same e-mail and
    // WhatsApp dialogs.
    val printJob = remember { mutableStateOf<PostSaleInfo?>(null) }
    val emailOpen = remember { mutableStateOf(false) }
    val whatsAppOpen = remember { mutableStateOf(false) }
    // Keyed on confirmed.value: it takes the pair and resets it to null so the sale is handled
    // only once. The null re-keys the effect, which then returns at once.
    LaunchedEffect(confirmed.value) {
        val (saleId, folio) = confirmed.value ?: return@LaunchedEffect
        confirmed.value = null
        // Printer and post-sale settings are read once, as snapshots, when the sale arrives; they
        // are not observed.
        val printer = printViewModel.stateFlow.value.printerConfig
        val config = printerService.currentState()
        // AUTO_PRINT shows the dialog only to offer sending; DIALOG always shows it, and offers the
        // drawer only with a printer set up.
        val auto = config.mode == PostSaleMode.AUTO_PRINT
        // Examples: AUTO_PRINT with no e-mail or WhatsApp offer prints and shows no dialog.
        // AUTO_PRINT with e-mail prints and shows a dialog offering only e-mail. DIALOG with
        // offerDrawer but a blank printer address shows the dialog without the drawer.
        val decision = PostSaleDecision(
            autoPrint = auto,
            showDialog = !auto || config.offerEmail || config.offerWhatsApp,
            showPrint = !auto && config.offerPrint,
            showDrawer = !auto && config.offerDrawer && printer.enabled && printer.address.isNotBlank(),
            showEmail = config.offerEmail,
            showWhatsApp = config.offerWhatsApp,
        )
        // Printing starts before the dialog is prepared, so the ticket does not wait for the
        // business name to load.
        if (decision.autoPrint) printViewModel.handleAction(PreviewAction.PrintTicket(saleId))
        if (decision.showDialog) {
            val businessName = printerService.loadLogoFile("ticket_business_name", "Mi Negocio")
            // Setting printJob is what makes the result dialog appear below.
            printJob.value = PostSaleInfo(saleId, folio, printerService.fetchTemplate(saleId) ?: 0L, businessName, decision)
        }
    }
    val info = printJob.value
    if (info != null) {
        val state by printViewModel.stateFlow.collectAsState()
        val online by koinInject<ConnectivityObserver>().online.collectAsState()
        // Continue clears printJob, which hides the dialog, before the caller's onContinue runs.
        showSaleResult(
            title = info.folio,
            amount = info.totalCents,
            decision = info.decision,
            isOnline = online,
            emailLoading = state.sendingEmail,
            whatsAppLoading = state.sendingWhatsApp,
            onPrint = { printViewModel.handleAction(PreviewAction.PrintTicket(info.saleId)) },
            onDrawer = { printViewModel.handleAction(PreviewAction.OpenDrawer()) },
            onEmail = { emailOpen.value = true },
            onWhatsApp = { whatsAppOpen.value = true },
            onContinue = { printJob.value = null; onContinue() },
        )
        // While the ticket preview is open its own share dialogs serve the same sale.
        if (!state.showPreview) ShareDialogs(printViewModel, info.saleId, info.folio, info.totalCents, info.businessName, emailOpen, whatsAppOpen)
    }
    // Always drawn, so print errors and previews raised by the automatic print show even when no
    // result dialog does.
    PrintDialogs(printViewModel, snackbar, emailOpen, whatsAppOpen)
    // This step draws its own snackbar host, placed by modifier.
    SnackbarHost(snackbar, modifier)
}

/**
 * Each dialog shows while its flag is true and clears the flag on dismiss. Sends carry saleId, and
 * each dialog shows the view model's sending state as loading.
 */
@Composable
private fun ShareDialogs(
    printViewModel: PrintPreviewViewModel,
    saleId: String,
    folio: String,
    totalCents: Long,
    businessName: String,
    emailOpen: MutableState<Boolean>,
    whatsAppOpen: MutableState<Boolean>,
) {
    val state by printViewModel.stateFlow.collectAsState()
    if (emailOpen.value) {
        EmailShareDialog(
            ticketNumber = folio,
            isLoading = state.sendingEmail,
            onSend = { email, message -> printViewModel.handleAction(PreviewAction.SendByEmail(saleId, email, message)) },
            onDismiss = { emailOpen.value = false },
        )
    }
    if (whatsAppOpen.value) {
        WhatsAppShareDialog(
            ticketNumber = folio,
            publicToken = businessName,
            totalCents = totalCents,
            isLoading = state.sendingWhatsApp,
            onSend = { phone -> printViewModel.handleAction(PreviewAction.SendByWhatsApp(saleId, phone)) },
            onDismiss = { whatsAppOpen.value = false },
        )
    }
}

/** Printer, ticket text, logo and post-sale settings; the ticket text is read from [printerService]. */
@Composable
private fun PrinterSettingsDialog(
    printViewModel: PrintPreviewViewModel,
    printerService: PrinterService = koinInject(),
    fileDialogs: FileDialogs = koinInject(),
) {
    val state by printViewModel.stateFlow.collectAsState()
    val scope = rememberCoroutineScope()
    // Read once when the dialog enters composition; later edits live in the dialog until saved.
    // The show-SKU text becomes true only for "true" in any letter case.
    val template = remember {
        mutableStateOf(
            TicketTemplateSettings(
                printerService.loadLogoFile("ticket_business_name", "Mi Negocio"),
                printerService.loadLogoFile("ticket_branch_name", ""),
                printerService.loadLogoFile("ticket_address", ""),
                printerService.loadLogoFile("ticket_footer_message", "Gracias por su compra!"),
                printerService.loadLogoFile("ticket_show_sku", "false").toBoolean(),
            ),
        )
    }
    // The post-sale settings are also a snapshot taken when the dialog opens.
    val postSale = remember { mutableStateOf(printerService.currentState()) }
    // Saving and logo picking run in rememberCoroutineScope, which is cancelled if the dialog
    // leaves composition before they finish.
    PrinterConfigDialog(
        dto = state.printerConfig,
        formState = template.value,
        onSave = { dto, settings, draft ->
            scope.launch { SaveTicketSettings(printerService, settings, draft, printViewModel, dto, template, postSale).run() }
        },
        onFormStateChange = { s ->
            printViewModel.handleAction(PreviewAction.TestPrint(s.businessName, s.branchName, s.address, s.footerMessage, s.showSku))
        },
        onCancel = { printViewModel.handleAction(PreviewAction.DismissPrinterConfig) },
        onDtoChange = { printViewModel.handleAction(PreviewAction.OpenDrawer(it)) },
        postSaleConfig = postSale.value,
        receiptLogo = state.logoBytes,
        logoPosition = state.logoConfig.position,
        logoFileName = state.logoConfig.fileName,
        logoWarning = state.logoWarning,
        onPickLogo = { scope.launch { LogoUpload(fileDialogs, printViewModel).run() } },
        onClearLogo = { printViewModel.handleAction(PreviewAction.RemoveLogo) },
        onLogoPositionChange = { printViewModel.handleAction(PreviewAction.SetLogoPosition(it)) },
        discoveredPrinters = state.discoveredPrinters,
        onPrinterTypeChange = { printViewModel.handleAction(PreviewAction.DiscoverPrinters(it)) },
    )
}
