/*
 * Runs the cash-close screen of the point of sale. It collects state from the close view model and
 * from the print, e-mail and login view models. From that state it shows one of five views: the
 * close history, a loading skeleton, the summary of a completed close, a load error, or the
 * counting form. The counting form moves through summary, count and confirmation. Compact widths
 * show the first two as steps on one column, tracked by a saveable step value, while wide widths
 * put the summary in a side panel beside the count. Every user action is sent to the view model as
 * a CashCloseIntent through handleIntent, and each new state it emits recomposes the screen.
 */
package com.brarolia.pos.cashclose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.Cached
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.auth.model.LoginViewModel
import com.brarolia.pos.cart.CashCloseViewModel
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.EnaroPalette as CashTokens
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.theme.TextStyles as TypographyKt
import com.brarolia.pos.core.theme.TextStyles.getSubtitleTextStyle
import com.brarolia.pos.core.theme.ThemeShapes
import com.brarolia.pos.core.theme.ThemeShapes as PosShapes
import com.brarolia.pos.core.theme.ThemeShapes as appShapes
import com.brarolia.pos.core.theme.ThemeShapes as themeShapes
import com.brarolia.pos.core.ui.components.AlertLevel
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.EnaroStateCta
import com.brarolia.pos.core.ui.components.Keypad as NumericKeypad
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.ui.components.ShowDialog
import com.brarolia.pos.core.ui.components.SkeletonList
import com.brarolia.pos.core.ui.components.StatusBanner
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.core.ui.components.TotalRow
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass as LocalWindowLayout
import com.brarolia.pos.cart.CashCloseViewModel.CashCloseIntent
import com.brarolia.pos.cart.CashCloseViewModel.DaySealState
import com.brarolia.pos.cart.CashCloseViewModel.State as CashCloseState
import com.brarolia.pos.abc.CashCloseViewModel as CloseEmailViewModel
import com.brarolia.pos.abc.CashCloseViewModel.CloseIntent
import com.brarolia.pos.auth.model.AuthState
import com.brarolia.pos.core.binding.DeviceCode
import com.brarolia.pos.printer.settings.EmailShareDialog
import com.brarolia.pos.printer.settings.PrintDialogs
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.CloudSync
import org.koin.compose.koinInject
import com.brarolia.pos.postsale.PrintPreviewViewModel
import com.brarolia.pos.shared.api.dto.CashCloseSummaryDto
import com.brarolia.pos.shared.api.dto.CashRegisterCloseDto
import com.brarolia.pos.sync2.BackupStatus

/**
 * Chooses the body of the main screen from the close state, then lays the confirmation dialog over
 * whatever body was chosen. Only the first matching branch is shown, so branch order decides
 * priority.
 */
@Composable
fun CashCloseContent(
    state: CashCloseViewModel.State,
    viewModel: CashCloseViewModel,
    isCounting: Boolean,
    isConfirmEnabled: Boolean,
    cashCountedCents: Int,
    amountCents: Long,
    notes: String,
    showConfirmation: Boolean,
    isPrinting: Boolean,
    isHistoryVisible: Boolean,
    onBack: () -> Unit,
    onPrint: () -> Unit,
    onEmail: (CashRegisterCloseDto) -> Unit = {},
) {
    // A completed close wins over a missing summary, and the error banner appears only when
    // neither loading nor completion explains why the summary is absent.
    when {
        // The skeleton appears only on the first load. If a reload starts while a summary already
        // exists, this branch does not match and the form stays on screen.
        state.isLoading && state.shiftSummary == null && !state.closeCompleted -> {
            SkeletonList(
                modifier = Modifier.padding(16.dp),
                rows = 5,
            )
        }

        // The non-null check in this condition is what the `!!` below depends on. A completed flag
        // without a close DTO falls through to the later branches.
        state.closeCompleted && state.completedClose != null -> {
            // Calls the private overload that takes a CashRegisterCloseDto. The e-mail button is
            // always offered here but is disabled while a print is running, and the history button
            // is hidden while history is visible.
            CashCloseContent(
                dto = state.completedClose!!,
                onReprint = onPrint,
                onViewHistory = { viewModel.handleIntent(CashCloseIntent.ShowHistory) },
                onBackToSales = onBack,
                daySealState = state.seal,
                showHistoryButton = !isHistoryVisible,
                showEmailButton = true,
                emailEnabled = !isPrinting,
                onSendEmail = { onEmail(state.completedClose!!) },
            )
        }

        // A missing summary outside the first load is shown as an error. The retry button sends
        // LoadShiftData.
        state.shiftSummary == null -> {
            // Fills the available space so the banner sits in the centre of the screen.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // The action sends LoadShiftData. The loading flag it sets makes the skeleton
                // branch match again until a summary arrives.
                StatusBanner(
                    icon = Icons.Outlined.ErrorOutline,
                    title = "No se pudo cargar el turno",
                    message = "No pudimos calcular el resumen del turno actual. Inténtalo de nuevo.",
                    level = AlertLevel.Error,
                    action =
                        EnaroStateCta(
                            label = "Reintentar",
                            onClick = { viewModel.handleIntent(CashCloseIntent.LoadShiftData) },
                        ),
                )
            }
        }

        else -> {
            // Calls the private overload that takes the whole state. It reads state.shiftSummary
            // with `!!`, which the earlier null branch guarantees is safe to reach here. isBusy is
            // passed as false, so the e-mail notice in the summary stays hidden on this path.
            CashCloseContent(
                state = state,
                viewModel = viewModel,
                loading = isCounting,
                notes = notes,
                showConfirmation = showConfirmation,
                isBusy = false,
                onBack = onBack,
                counted = cashCountedCents,
                countedCents = amountCents,
            )
        }
    }

    // Both values are copied into locals so the null checks below smart-cast them for the dialog
    // content.
    val summary = state.shiftSummary
    val cashCounted = state.cashCountedCents
    // The dialog is composed after the when, so it can overlay any branch. It appears only when
    // the view model asks for confirmation and a counted amount has been parsed.
    if (state.showConfirmation && summary != null && cashCounted != null) {
        // The difference passed on is counted minus expected. For example, 150000 counted against
        // 148500 expected gives +1500 cents, and 148000 gives −500. Dismissing the dialog and
        // pressing Cancel both send DismissConfirmation.
        ShowDialog(
            onDismiss = { viewModel.handleIntent(CashCloseIntent.DismissConfirmation) },
            content = {
                confirmContent(
                    summary, cashCounted, cashCounted - summary.expectedInDrawerCents, isConfirmEnabled,
                    { viewModel.handleIntent(CashCloseIntent.ConfirmClose) },
                    { viewModel.handleIntent(CashCloseIntent.DismissConfirmation) },
                )
            },
        )
    }
}

/**
 * The keypad's decimal key appends exactly this string to the counted text, so the text sent to
 * the view model always uses a dot no matter which key layout the device uses.
 */
internal const val DECIMAL_SEPARATOR = "."

/**
 * Cash-close screen.
 *
 * Compact layouts step from the summary to the cash count on one column;
 * wide layouts show the summary in a side panel beside the cash count.
 */
@Composable
fun CashCloseScreen(
    onBack: () -> Unit,
    viewModel: CashCloseViewModel = koinInject(),
    loginViewModel: LoginViewModel = koinInject(),
    licenseProvider: LicenseProvider = koinInject(),
    printViewModel: PrintPreviewViewModel = koinInject(),
    emailViewModel: CloseEmailViewModel = koinInject(),
    deviceCode: DeviceCode = koinInject(),
    modifier: Modifier = Modifier
) {
    // Each collected flow recomposes the screen when it emits. The close state drives the layout,
    // and the print state only gates the e-mail button and prints.
    val state by viewModel.state.collectAsState()
    val printState by printViewModel.stateFlow.collectAsState()
    // While a print is in progress, the e-mail button of the completed close is disabled.
    val isPrinting = printState.isPrinting
    val emailState by emailViewModel.state.collectAsState()
    val authState by loginViewModel.stateFlow.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // authed is null for any auth state other than Authenticated. The cashier name then becomes an
    // empty string, and the start intent below is skipped.
    val authed = authState as? AuthState.Authenticated
    val cashierName = authed?.user?.name.orEmpty()
    // Read on each recomposition. An inactive license makes the screen read-only: the count can't
    // be edited.
    val isReadOnly = !licenseProvider.isActive()

    // The tenant is the branch; the register is this device's caja code.
    LaunchedEffect(authed?.user?.id) {
        // Keyed on the user id, so it runs again when the signed-in user changes and does nothing
        // while nobody is authenticated. Start receives the tenant id twice, then the device code
        // and the user id.
        authed?.let { viewModel.handleIntent(CashCloseIntent.Start(it.tenantId, it.tenantId, deviceCode.code, it.user.id)) }
    }
    // Keyed on Unit, so collection starts once and lasts as long as the composition.
    // Close-view-model events go to PrintEffectCollector, which receives the snackbar host and the
    // print view model.
    LaunchedEffect(Unit) { viewModel.events.collect(PrintEffectCollector(snackbarHostState, printViewModel)) }
    // E-mail effects only have the snackbar host to report to. Like the collector above, it starts
    // once and runs for the life of the screen.
    LaunchedEffect(Unit) { emailViewModel.effects.collect(EffectCollector(snackbarHostState)) }
    // The error is cleared only once its snackbar is gone: clearing it changes this effect's key,
    // which would cancel the snackbar still showing.
    LaunchedEffect(state.error) {
        state.error?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.handleIntent(CashCloseIntent.DismissError)
        }
    }

    // The history screen and the main content share this lambda, so every print of a close goes
    // through the same PrintCashClose action.
    val onPrintClose: (CashRegisterCloseDto) -> Unit = { dto ->
        printViewModel.handleAction(PrintPreviewViewModel.PreviewAction.PrintCashClose(dto))
    }
    // Asking to e-mail a close only stores it as pending in the e-mail view model. The dialog
    // further down appears once that view model's state reports it.
    val onEmailClose: (CashRegisterCloseDto) -> Unit = { dto ->
        emailViewModel.onIntent(CloseIntent.RequestEmail(dto))
    }

    // The Scaffold supplies the snackbar slot used by the error effect and the collectors. Its
    // inner padding is applied before the background so content stays clear of the host.
    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .background(PosColors.Background)
        ) {
            // History replaces the whole body. The count form leaves the composition while history
            // is open, but the view model keeps its state.
            if (state.showHistory) {
                // Selecting a close sends only its id. The detail that opens afterwards comes from
                // state.selectedHistoryClose.
                CashCloseHistoryScreen(
                    onBack = { viewModel.handleIntent(CashCloseIntent.HideHistory) },
                    onSelectClose = { dto ->
                        viewModel.handleIntent(CashCloseIntent.SelectHistoryClose(dto.id))
                    },
                    viewModel = viewModel,
                    onPrint = onPrintClose,
                    onEmail = onEmailClose,
                )
            } else {
                // isCounting combines loading with the read-only licence, so either one disables
                // the keypad and the continue action. notes carries the cashier name, which the
                // compact header shows as its subtitle. The reprint action is a no-op until a
                // completed close exists.
                CashCloseContent(
                    state = state,
                    viewModel = viewModel,
                    isCounting = state.isLoading || isReadOnly,
                    isConfirmEnabled = state.confirmButtonEnabled,
                    cashCountedCents = 0,
                    amountCents = 0L,
                    notes = cashierName,
                    showConfirmation = state.showConfirmation,
                    isPrinting = isPrinting,
                    isHistoryVisible = state.showHistory,
                    onBack = onBack,
                    onPrint = { state.completedClose?.let(onPrintClose) },
                    onEmail = onEmailClose,
                )
            }
        }
    }

    // The e-mail dialog is composed outside the Scaffold on every recomposition, whether or not
    // history is shown. Its own state decides whether it appears.
    val pendingClose = emailState.pendingClose
    // Both the flag and a pending close are needed. The folio of the pending close fills the
    // ticket number and the title.
    if (emailState.showEmailDialog && pendingClose != null) {
        EmailShareDialog(
            ticketNumber = pendingClose.folio,
            isLoading = emailState.sending,
            onSend = { email, message -> emailViewModel.onIntent(CloseIntent.ConfirmEmail(email, message)) },
            onDismiss = { emailViewModel.onIntent(CloseIntent.DismissDialog) },
            title = "Enviar corte ${pendingClose.folio} por correo",
            recipientLabel = "Correo",
        )
    }
    // Preview (no printer) and print errors of the close ticket.
    PrintDialogs(printViewModel, snackbarHostState)
}

/**
 * Shows the counting form for a loaded summary. On compact widths the step is held in a saveable
 * value; on wide widths the step is ignored and both panes are visible together. Escape and the
 * back arrow share one handler.
 */
@Composable
private fun CashCloseContent(
    state: CashCloseViewModel.State,
    viewModel: CashCloseViewModel,
    loading: Boolean,
    showConfirmation: Boolean,
    notes: String,
    isBusy: Boolean,
    onBack: () -> Unit,
    counted: Int = 0,
    countedCents: Long = 0L,
) {
    // The screen needs a loaded summary, and this throws if state.shiftSummary is null, so callers
    // must render it only once a summary exists.
    val summary = state.shiftSummary!!
    // The enum step survives rotation and recreation through rememberSaveable.
    // ContinueToCountButton writes this MutableState directly instead of going through the view
    // model.
    val stepState = rememberSaveable { mutableStateOf(CashCloseStep.Summary) }
    var step by stepState
    // Read from the composition local, so a window resize that changes the size class recomposes
    // into the other layout while keeping the saved step.
    val isCompact = LocalWindowLayout.current.isCompact

    // On compact layouts back first returns from the count to the summary.
    val onBackPressed: () -> Unit = {
        if (isCompact && step == CashCloseStep.Counting) {
            step = CashCloseStep.Summary
        } else {
            // Every case other than compact counting leaves the screen, including every press on a
            // wide layout, because wide layouts have no step to go back to.
            onBack()
        }
    }

    // Non-null only while the confirmation dialog is up. The compact header then shows a trailing
    // refresh icon bound to it, and the wide panel shows a Cancelar button.
    val onCancel: (() -> Unit)? =
        if (showConfirmation) {
            { viewModel.handleIntent(CashCloseIntent.DismissConfirmation) }
        } else {
            null
        }

    // Both conditions must hold. Because loading already includes the read-only licence, an
    // inactive licence keeps this false; an empty or unparsed count leaves cashCountedCents null,
    // which also keeps it false.
    val canContinue = !loading && state.cashCountedCents != null

    // Escape is handled in the preview pass on key up, so the handler runs before focused children
    // see the key. Returning true consumes the key; every other key returns false and passes
    // through.
    val rootModifier =
        Modifier
            .fillMaxSize()
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyUp && event.key == Key.Escape) {
                    onBackPressed()
                    true
                } else {
                    false
                }
            }

    // Both layouts use the same counting body and differ only in the modifier they pass. The form
    // is enabled exactly when loading is false.
    val countingContent: @Composable (Modifier) -> Unit = { modifier ->
        CountingStepContent(summary, state, !loading, viewModel, modifier)
    }

    if (isCompact) {
        Column(rootModifier) {
            // On the summary step the header reads "Corte de caja" with the register id and the
            // notes value joined by a middle dot. On the counting step it reads "Conteo de
            // efectivo" with "Paso 2 de 3".
            ActionPanel(
                if (step == CashCloseStep.Summary) "Corte de caja" else "Conteo de efectivo",
                if (step == CashCloseStep.Summary) "${state.registerId} \u00b7 $notes" else "Paso 2 de 3",
                onBackPressed,
                onCancel,
            )
            // The chips follow the saved step, except that an open confirmation marks all three as
            // reached, with Confirmar active.
            stepsList(buildSteps(step, state.showConfirmation))
            HorizontalDivider(color = PosPalette.divider)
            // While loading, which includes read-only mode, the ownership notice is left out.
            if (!loading) {
                OwnershipNotice()
            }

            // weight(1f) gives the scrolling body all the height left over, which keeps the
            // TotalRow below pinned to the bottom edge.
            Box(Modifier.weight(1f)) {
                val contentModifier =
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                when (step) {
                    CashCloseStep.Summary ->
                        Column(contentModifier) {
                            // Positional arguments map in this order: summary to dto, isBusy to
                            // showCutNotice, counted to dayCount, countedCents to dayTotalCents,
                            // businessDate to dayStatus, and dayStatus to dayBackupStatus.
                            // Reordering them changes which section each value feeds.
                            CashCloseSummary(
                                summary,
                                isBusy,
                                Modifier,
                                counted,
                                countedCents,
                                state.businessDate,
                                state.dayStatus,
                            )
                            Spacer(Modifier.height(12.dp))
                            HistoryButton({ viewModel.handleIntent(CashCloseIntent.ShowHistory) })
                        }
                    // The shared counting body, laid out inside the same scrolling, padded
                    // container as the summary step.
                    CashCloseStep.Counting -> countingContent(contentModifier)
                }
            }

            // The bottom bar changes with the step. The summary step shows the grand total and
            // moves on locally; the counting step asks the view model to open confirmation.
            when (step) {
                CashCloseStep.Summary ->
                    TotalRow(
                        label = "Total general",
                        value = MoneyFormatter.formatCents(summary.grandTotalCents),
                    ) {
                        // Changes the saved step directly. No intent is sent, so the view model
                        // does not learn of this step change.
                        ContinueToCountButton(stepState)
                    }
                CashCloseStep.Counting ->
                    TotalRow {
                        // Disabled until canContinue holds, meaning a parsed count exists and the
                        // form is not loading or read-only.
                        ContinueToConfirmButton(viewModel, canContinue)
                    }
            }
        }
    } else {
        // The wide layout shows the summary panel, a divider and the counting pane side by side.
        Row(rootModifier) {
            // A fixed 360dp panel that scrolls on its own, separately from the counting pane.
            Column(
                Modifier
                    .width(360.dp)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
            ) {
                if (onCancel != null) {
                    PosButton("Cancelar", onCancel, Modifier.fillMaxWidth(), ButtonStyle.Secondary)
                    Spacer(Modifier.height(16.dp))
                }
                // Counting is passed as the current step because both panes are always visible
                // here, so the summary chip always reads Done.
                stepsList(buildSteps(CashCloseStep.Counting, state.showConfirmation))
                Spacer(Modifier.height(16.dp))
                if (!loading) {
                    OwnershipNotice()
                    Spacer(Modifier.height(12.dp))
                }
                // The same mapping as the compact call, written with named arguments; businessDate
                // again feeds the dayStatus parameter.
                CashCloseSummary(
                    dto = summary,
                    showCutNotice = isBusy,
                    dayCount = counted,
                    dayTotalCents = countedCents,
                    dayStatus = state.businessDate,
                    dayBackupStatus = state.dayStatus,
                )
                Spacer(Modifier.height(12.dp))
                HistoryButton({ viewModel.handleIntent(CashCloseIntent.ShowHistory) })
            }

            // A 1dp vertical rule drawn as a background-filled Box.
            Box(
                Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(PosPalette.divider),
            )

            // The counting pane takes the remaining width and centres its content, which is capped
            // at 440dp so the keypad does not stretch on wide screens.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Column(Modifier.widthIn(max = 440.dp)) {
                    Text(
                        "Conteo de efectivo",
                        color = PosPalette.textPrimary,
                        style = PosTypography.sectionTitle,
                    )
                    Spacer(Modifier.height(16.dp))
                    countingContent(Modifier.fillMaxWidth())
                    Spacer(Modifier.height(16.dp))
                    // Does the same as ContinueToConfirmButton, written inline; canContinue is
                    // passed positionally as the enabled flag.
                    PosButton(
                        "Continuar a confirmar",
                        { viewModel.handleIntent(CashCloseIntent.RequestClose) },
                        Modifier.fillMaxWidth(),
                        ButtonStyle.Primary,
                        canContinue,
                        trailingIcon = { Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null) },
                    )
                }
            }
        }
    }
}

// Header row: leading icon button, title/subtitle column and an optional trailing icon button.
@Composable
private fun ActionPanel(
    primaryText: String,
    secondaryText: String,
    onPrimary: () -> Unit,
    onSecondary: (() -> Unit)? = null,
) {
    // A fixed 56dp header. The leading back arrow always calls onPrimary, and neither icon has a
    // content description.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onPrimary) {
            Icon(Icons.Filled.ArrowBack, contentDescription = null)
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = primaryText,
                color = PosPalette.TextPrimary,
                style = PosTypography.title.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                text = secondaryText,
                color = PosPalette.TextSecondary,
                style = PosTypography.caption,
            )
        }
        // The trailing refresh icon appears only when a secondary action is given. Callers pass
        // the cancel-confirmation handler here.
        if (onSecondary != null) {
            IconButton(onClick = onSecondary) {
                Icon(Icons.Filled.Refresh, contentDescription = null)
            }
        }
    }
}

@Composable
private fun HistoryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is extended with fillMaxWidth, so the button always spans its
    // container.
    PosButton(
        text = "Ver historial de cortes",
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        style = ButtonStyle.Secondary,
        leadingIcon = { Icon(Icons.Filled.List, contentDescription = null) },
    )
}

@Composable
private fun OwnershipNotice() {
    // A static notice with no inputs. Callers hide it while the form is loading.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(PosPalette.NoticeBackground)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = PosPalette.NoticeContent,
        )
        Text(
            text = "Solo el cajero del turno o un administrador puede cerrar esta caja.",
            color = PosPalette.NoticeContent,
            style = PosTypography.caption,
        )
    }
}

// Derive step status chips on the fly from current screen step.
private fun buildSteps(
    current: CashCloseStep,
    summaryDone: Boolean,
): List<Pair<String, StepStatus>> = when {
    // summaryDone is checked first and overrides current. Callers pass the confirmation flag as
    // summaryDone, so with the dialog open the chips read Done, Done, Active whatever the step.
    summaryDone -> listOf("Resumen" to StepStatus.Done, "Conteo" to StepStatus.Done,
        "Confirmar" to StepStatus.Active)
    // Reached only while no confirmation is open. Summary gives Active, Pending, Pending, and any
    // other step falls to the else branch: Done, Active, Pending.
    current == CashCloseStep.Summary -> listOf("Resumen" to StepStatus.Active,
        "Conteo" to StepStatus.Pending, "Confirmar" to StepStatus.Pending)
    else -> listOf("Resumen" to StepStatus.Done, "Conteo" to StepStatus.Active,
        "Confirmar" to StepStatus.Pending)
}

@Composable
private fun CashCloseSummary(
    dto: CashCloseSummaryDto, showCutNotice: Boolean,
    modifier: Modifier = Modifier, dayCount: Int = 0, dayTotalCents: Long = 0L,
    dayStatus: String = "", dayBackupStatus: BackupStatus? = null,
) {
    // Three optional sections come first, each gated by its own argument. With the defaults (blank
    // text and zeros) only the fixed sales grid and totals show.
    Column(modifier) {
        // The card appears only when the day text is non-blank. The backup status it receives may
        // be null.
        if (dayStatus.isNotBlank()) { DayStatusCard(dayStatus, dayBackupStatus); Spacer(Modifier.height(12.dp)) }
        // Only a positive count is shown. That is why CountLine never has to word a zero count.
        if (dayCount > 0) { CountLine(dayCount); Spacer(Modifier.height(12.dp)) }
        // Zero and negative totals are both skipped, because the check is strictly greater than
        // zero.
        if (dayTotalCents > 0) { LabeledAmount("Ventas sin cobrar", MoneyFormatter.formatCents(dayTotalCents), Modifier.fillMaxWidth()); Spacer(Modifier.height(12.dp)) }
        sectionTitle("Resumen de ventas del turno")
        Spacer(Modifier.height(10.dp))
        // Two rows of two tiles with equal weight, so each tile takes half the row minus the 10dp
        // gap.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            LabeledAmount("Efectivo", MoneyFormatter.formatCents(dto.cashTotalCents), Modifier.weight(1f))
            LabeledAmount("Tarjeta", MoneyFormatter.formatCents(dto.cardTotalCents), Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            LabeledAmount("Transferencia",
                MoneyFormatter.formatCents(dto.transferTotalCents), Modifier.weight(1f))
            // The ticket count is shown as a plain integer without money formatting.
            LabeledAmount("Tickets", dto.salesCount.toString(), Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        TotalsRow(dto.grandTotalCents, dto.averageTicketCents)
        // The refunds block appears only when at least one refund exists, regardless of the refund
        // amounts.
        if (dto.refundsCount > 0) { Spacer(Modifier.height(12.dp)); RefundsLine(dto) }
        // Shown only when the caller sets showCutNotice. The count-form caller passes isBusy,
        // which is false on its one call path.
        if (showCutNotice) { Spacer(Modifier.height(12.dp)); CutEmailNotice() }
    }
}

// Day status card and the count line: the backup state of the day and the number of unpaid sales.

/**
 * Estado de respaldo del día, mostrado con icono y texto.
 */
@Composable
private fun DayStatusCard(dayLabel: String, status: BackupStatus?) {
    /**
     * Kotlin requires this `when` to cover every BackupStatus value, so adding a new status forces
     * a new branch here. A null status falls back to the same "in progress" style as UNVERIFIED.
     */
    val style =
        when (status) {
            // Sin estado o en curso.
            null, BackupStatus.UNVERIFIED ->
                SealCardStyle(
                    icon = Icons.Outlined.AccessTime,
                    background = EnaroPalette.Ice,
                    foreground = EnaroPalette.Steel,
                    title = "Día $dayLabel · en curso",
                    body = "",
                )

            // A sealed day gets a check icon on the success colours.
            BackupStatus.SEALED ->
                SealCardStyle(
                    icon = Icons.Outlined.Check,
                    background = EnaroPalette.SuccessBg,
                    foreground = EnaroPalette.SuccessText,
                    title = "Día $dayLabel · respaldado y verificado",
                    body = "",
                )

            // A partly backed-up day gets the sync icon on the warning colours.
            BackupStatus.INCOMPLETE ->
                SealCardStyle(
                    icon = Icons.Outlined.Cached,
                    background = EnaroPalette.WarningBg,
                    foreground = EnaroPalette.WarningText,
                    title = "Día $dayLabel · falta respaldar parte del día",
                    body = "",
                )
        }
    // The card has no fillMaxWidth, so it shrinks to its content. The clip comes before the
    // background so the fill takes the rounded shape, and the border reuses the same shape.
    Row(
        modifier =
            Modifier
                .clip(ThemeShapes.medium)
                .background(style.background)
                .border(1.dp, EnaroPalette.Outline, ThemeShapes.medium)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = style.icon,
            contentDescription = null,
            tint = style.foreground,
            modifier = Modifier.size(16.dp)
        )
        // The card shows only the title. Every branch above sets the body to an empty string.
        Text(
            text = style.title,
            color = style.foreground,
            fontWeight = FontWeight.Medium,
            style = TypographyKt.labelTextStyle,
        )
    }
}
/** Conteo de ventas sin cobrar. */
@Composable
private fun CountLine(count: Int) {
    // Exactly one sale takes the singular wording, and any other count uses the plural with the
    // number. The only caller passes counts above zero.
    val text =
        if (count == 1) {
            "Tienes 1 venta sin cobrar"
        } else {
            "Tienes $count ventas sin cobrar"
        }
    // Fills the width on the success surface, with rounded corners from the medium theme shape.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(ThemeShapes.medium)
                .background(EnaroPalette.SuccessSurface)
                .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icons.Default is the Filled icon set, so this is the filled trending-up icon.
        Icon(
            imageVector = Icons.Default.TrendingUp,
            contentDescription = null,
            tint = EnaroPalette.Success,
            modifier = Modifier.size(20.dp)
        )
        Column {
            // Both lines share the success colour. Only the first is semi-bold, and the second
            // line is fixed text.
            Text(
                text = text,
                color = EnaroPalette.Success,
                fontWeight = FontWeight.SemiBold,
                style = TypographyKt.bodyTextStyle,
            )
            Text(
                text = "Se quedan guardadas; puedes cobrarlas después.",
                color = EnaroPalette.Success,
                style = TypographyKt.labelTextStyle,
            )
        }
    }
}

@Composable
private fun PendingPushNotice(count: Long) {
    // Uses the cell shape and warning colours. Its layout matches the seal card except that no
    // border is drawn.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(themeShapes.cell)
            .background(AppPalette.warningBg)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.CloudOff,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = AppPalette.warningText,
        )
        Column {
            Text(
                text = "El respaldo en la nube va atrasado",
                color = AppPalette.warningText,
                fontWeight = FontWeight.SemiBold,
                style = AppTypography.caption,
            )
            // The wording switches only on exactly 1L. For example, 1 gives "Falta 1 movimiento",
            // while 0 or 7 give "Faltan 0" or "Faltan 7 movimientos".
            val body = if (count == 1L) {
                "Falta 1 movimiento por subir. Los totales de este corte est\u00e1n completos: lo que falta es la copia, no el dinero."
            } else {
                "Faltan $count movimientos por subir. Los totales de este corte est\u00e1n completos: lo que falta es la copia, no el dinero."
            }
            Text(
                text = body,
                color = AppPalette.warningText,
                style = AppTypography.body,
            )
        }
    }
}

@Composable
private fun SealDayCard(sealState: DaySealState) {
    // The when covers every DaySealState, so a new state will not compile until it gets a style.
    // The states that carry data put it into the text: the document count in the Sealed body, the
    // detail in the Incomplete title, and the reason as the NotVerified body.
    val style = when (sealState) {
        // Both states show the same "checking" card; only Verifying swaps the icon for a spinner.
        DaySealState.Idle, DaySealState.Verifying -> SealCardStyle(
            Icons.Outlined.CloudSync,
            AppPalette.ice,
            AppPalette.steel,
            "Verificando el respaldo del d\u00eda\u2026",
            "Estamos confirmando que todo lo de hoy ya est\u00e1 en la nube.",
        )
        is DaySealState.Sealed -> SealCardStyle(
            Icons.Outlined.CloudDone,
            AppPalette.successBg,
            AppPalette.successText,
            "Respaldo del d\u00eda verificado",
            "La nube tiene los ${sealState.documents} documentos de hoy.",
        )
        is DaySealState.Incomplete -> SealCardStyle(
            Icons.Outlined.CloudOff,
            AppPalette.warningBg,
            AppPalette.warningText,
            "Falta respaldar ${sealState.detail}",
            "Los totales de este corte est\u00e1n completos: lo que falta es la copia en la nube. Ve a Configuraci\u00f3n \u2192 \u00abInformaci\u00f3n sin subir a la nube\u00bb y toca \u00abReintentar\u00bb.",
        )
        is DaySealState.NotVerified -> SealCardStyle(
            Icons.Outlined.CloudOff,
            AppPalette.ice,
            AppPalette.steel,
            "Respaldo sin verificar",
            sealState.reason,
        )
    }
    // Destructuring is by position: icon, background, foreground, title, body. The order of the
    // SealCardStyle arguments above must match it, or the colours and texts end up in the wrong
    // slots.
    val (icon, background, foreground, title, body) = style
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(themeShapes.cell)
            .background(background)
            .border(1.dp, AppPalette.border, themeShapes.cell)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In Verifying, a 20dp spinner in the foreground colour takes the icon's place. Every
        // other state shows its icon at the same size.
        if (sealState is DaySealState.Verifying) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = foreground,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = foreground,
            )
        }
        Column {
            Text(
                text = title,
                color = foreground,
                fontWeight = FontWeight.SemiBold,
                style = AppTypography.caption,
            )
            Text(
                text = body,
                color = foreground,
                style = AppTypography.body,
            )
        }
    }
}

@Composable
private fun LabeledAmount(label: String, value: String, modifier: Modifier = Modifier, highlighted: Boolean = false) {
    // All three colours switch together on the one flag, so a highlighted tile uses the info
    // background with primary-coloured text.
    val bg = if (highlighted) PosPalette.infoBg else PosPalette.ice
    val labelColor = if (highlighted) PosPalette.primary else PosPalette.steel
    val valueColor = if (highlighted) PosPalette.primary else PosPalette.carbon
    Column(
        modifier
            .clip(ThemeShapes.shapes.medium)
            .background(bg)
            .padding(horizontal = 14.dp, vertical = 13.dp)
    ) {
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.Medium, color = labelColor)
        Spacer(Modifier.height(6.dp))
        // The value is kept to one line, so a long formatted amount cannot make the tile taller
        // than its neighbour.
        Text(
            value,
            style = getSubtitleTextStyle().copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
            color = valueColor,
            maxLines = 1
        )
    }
}

/**
 * A fixed card that shows the formatted grand total in large text, with the average ticket
 * underneath in small steel text. Both inputs are in cents.
 */
@Composable
private fun TotalsRow(totalCents: Long, ticketAverageCents: Long) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ThemeShapes.shapes.medium)
            .background(PosPalette.infoBg)
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        // The label and the amount both use the primary colour on the info background, matching a
        // highlighted LabeledAmount.
        Text("Total general", fontSize = 12.sp, fontWeight = FontWeight.Medium, color = PosPalette.primary)
        Spacer(Modifier.height(4.dp))
        Text(
            MoneyFormatter.formatCents(totalCents),
            style = getSubtitleTextStyle().copy(fontSize = 22.sp, fontWeight = FontWeight.SemiBold),
            color = PosPalette.primary
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Ticket promedio ${MoneyFormatter.formatCents(ticketAverageCents)}",
            fontSize = 11.5.sp,
            color = PosPalette.steel
        )
    }
}

/**
 * Cash refunds are always listed, even at zero. Card and transfer refunds appear only when
 * positive. Each amount is the formatted value with a minus sign added in front as text, so 2500
 * cents shows as "-" followed by its formatted value.
 */
@Composable
private fun RefundsLine(dto: CashCloseSummaryDto) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ThemeShapes.shapes.small)
            .background(PosPalette.warningBg)
            .border(1.dp, PosPalette.warning.copy(alpha = 0.35f), ThemeShapes.shapes.small)
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        sectionTitle("Devoluciones del turno · ${dto.refundsCount}", Modifier)
        Spacer(Modifier.height(4.dp))
        // The minus sign is added as text in front of the formatted amount instead of negating the
        // number.
        labeledValue("En efectivo", value = "-${MoneyFormatter.formatCents(dto.refundsCashCents)}", valueColor = PosPalette.dangerText)
        if (dto.refundsCardCents > 0) {
            labeledValue("En tarjeta", value = "-${MoneyFormatter.formatCents(dto.refundsCardCents)}", valueColor = PosPalette.dangerText)
        }
        if (dto.refundsTransferCents > 0) {
            labeledValue("En transferencia", value = "-${MoneyFormatter.formatCents(dto.refundsTransferCents)}", valueColor = PosPalette.dangerText)
        }
        // Closes the block with the theoretical cash as a header row, making it the reference
        // figure after the refunds.
        headerWithValue("Efectivo teórico", MoneyFormatter.formatCents(dto.cashTheoreticalCents))
    }
}

// Notice card: an icon badge followed by a title and a note saying that
// the Solo plan can send this cut by email.
@Composable
private fun CutEmailNotice() {
    // A static card with no inputs. Its only caller shows it when showCutNotice is true.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(appShapes.card)
            .background(AppPalette.infoBg)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 36dp badge clipped to the badge shape that holds a 20dp e-mail icon.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(appShapes.badge)
                .background(AppPalette.infoIconBg),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Outlined.Email,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = AppPalette.infoIcon
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Recibe este corte en tu correo",
                color = AppPalette.carbon, fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "Disponible con el Plan Solo. Sin configurar nada.",
                color = AppPalette.steel, fontSize = 12.5.sp
            )
        }
    }
}

/**
 * Form for entering the cash counted in the register: counted and expected amounts,
 * the difference (or a hint while nothing is counted), a numeric keypad and optional notes.
 *
 * Stateless: the counted text and the notes are owned by the caller. Keypad input is
 * ignored while the form is disabled.
 */
@Composable
private fun CashCountInput(
    amountCents: Long,
    countedText: String,
    countedCents: Long?,
    diffCents: Long?,
    notesText: String,
    enabled: Boolean,
    onCountedChange: (String) -> Unit,
    onReviewClick: () -> Unit,
    onClear: () -> Unit,
    onNotesChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The counting form from top to bottom: amounts, difference or hint, keypad, then notes. Every
    // value comes from the caller, so each change shows up only after the view model emits new
    // state.
    Column(modifier) {
        // Esperado + contado
        countedAmountRow(countedText, amountCents, countedCents)
        Spacer(Modifier.height(12.dp))
        // Diferencia, o indicación mientras no hay conteo
        when {
            // A null difference means no valid count yet, so the hint replaces the badge. A
            // difference of zero is not null and still gets the badge.
            diffCents != null -> differenceBadge(diffCents)
            else -> Text(
                text = "Captura el efectivo físico para calcular la diferencia",
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                color = CashTokens.muted,
                style = TypographyKt.helperText,
            )
        }

        Spacer(Modifier.height(14.dp))

        // Teclado numérico, atenuado cuando el formulario está deshabilitado
        Box(
            modifier = Modifier.alpha(if (enabled) 1f else 0.5f)
        ) {
            // The alpha only dims the keypad. The enabled check inside each lambda is what
            // actually drops taps. The delete key calls onClear, which the counting caller wires
            // to remove only the last character.
            NumericKeypad(
                onDigit = { key -> if (enabled) onCountedChange(key) },
                onDecimal = { if (enabled) onCountedChange(DECIMAL_SEPARATOR) },
                onDelete = { if (enabled) onClear() },
            )
        }

        Spacer(Modifier.height(16.dp))

        // Notas (opcional)
        PosTextField(
            notesText,
            onNotesChange,
            Modifier.fillMaxWidth(),
            "Observaciones (opcional)",
            isError = false,
            enabled = enabled,
        )
    }
}

// Confirmation step of the cash close: the summary lines, the
// balance status and the cancel and confirm buttons.
@Composable
private fun confirmContent(
    dto: CashCloseSummaryDto,
    cashCountedCents: Long,
    cashDifferenceCents: Long,
    confirmEnabled: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Dialog body. The caller computes the difference as counted minus expected in the drawer, and
    // the confirm button also depends on the view model's confirmButtonEnabled flag.
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            "Confirmar corte de caja",
            color = PosPalette.Carbon,
            style = PosTypography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
        )
        Spacer(Modifier.height(12.dp))
        // Warning box: the close cannot be undone
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(PosShapes.small)
                .background(PosPalette.WarningSurface)
                .padding(horizontal = 13.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Icon(
                Icons.Filled.Warning,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = PosPalette.Warning
            )
            Text(
                text = "El corte es irreversible. Una vez confirmado no podrás modificar los datos del turno.",
                color = PosPalette.Warning,
                style = PosTypography.bodySmall
            )
        }
        Spacer(Modifier.height(8.dp))
        // The opening fund line, and the expected-in-drawer line further down, appear only when
        // the fund is positive. With no fund, only the theoretical cash is listed before the
        // counted amount.
        if (dto.openingFundCents > 0) {
            labeledValue("Fondo inicial", value = MoneyFormatter.formatCents(dto.openingFundCents))
        }
        labeledValue("Efectivo teórico", value = MoneyFormatter.formatCents(dto.cashTheoreticalCents))
        if (dto.openingFundCents > 0) {
            labeledValue("Esperado en cajón", value = MoneyFormatter.formatCents(dto.expectedInDrawerCents))
        }
        labeledValue("Efectivo contado", value = MoneyFormatter.formatCents(cashCountedCents))
        // balanceStatus turns the signed difference into a label and a chip tone, destructured in
        // that order. The chip replaces a plain value in this row.
        val (diffLabel, diffTone) = balanceStatus(cashDifferenceCents)
        labeledValue("Diferencia") {
            StatusChip(diffLabel, tone = diffTone)
        }
        // The grand total is drawn as a header row, which separates the cash lines above from the
        // ticket count below.
        headerWithValue("Total general", MoneyFormatter.formatCents(dto.grandTotalCents))
        Spacer(Modifier.height(8.dp))
        labeledValue("Tickets", value = dto.salesCount.toString())
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            PosButton(
                text = "Cancelar",
                onClick = onCancel,
                modifier = Modifier.weight(1f),
                style = ButtonStyle.Secondary
            )
            // While disabled, the label gains an ellipsis and the button ignores taps. The click
            // handler stays the same.
            PosButton(
                text = if (confirmEnabled) "Confirmar corte" else "Confirmar corte…",
                onClick = onConfirm,
                modifier = Modifier.weight(1f),
                style = ButtonStyle.Primary,
                enabled = confirmEnabled
            )
        }
    }
}

// Summary shown after a cash register close: totals, the optional day seal status and the action buttons.
@Composable
private fun CashCloseContent(
    dto: CashRegisterCloseDto,
    onReprint: () -> Unit,
    onViewHistory: () -> Unit,
    onBackToSales: () -> Unit,
    modifier: Modifier = Modifier,
    daySealState: CashCloseViewModel.DaySealState = CashCloseViewModel.DaySealState.Idle,
    showHistoryButton: Boolean = true,
    showEmailButton: Boolean = false,
    emailEnabled: Boolean = true,
    onSendEmail: () -> Unit = {}
) {
    // Shown once a close has completed. It scrolls as one column, with every block below the folio
    // capped at 440dp and centred.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Spacer(Modifier.height(24.dp))
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(RoundedCornerShape(40.dp))
                .background(PosColors.accentSoft),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Rounded.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = PosColors.accent
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(
            text = "Corte completado",
            color = PosColors.textPrimary,
            style = PosTypography.titleMedium
        )
        Spacer(Modifier.height(6.dp))
        // The folio identifies this close. The e-mail dialog uses the same value in its title.
        Text(
            text = dto.folio,
            color = PosColors.textSecondary,
            style = PosTypography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
        )

        Spacer(Modifier.height(18.dp))

        Row(
            modifier = Modifier.fillMaxWidth().widthIn(max = 440.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Total and ticket count in two equal tiles. The grand total is formatted from cents.
            LabeledAmount(
                label = "Total",
                value = MoneyFormatter.formatCents(dto.grandTotalCents),
                modifier = Modifier.weight(1f)
            )
            LabeledAmount(
                label = "Tickets",
                value = dto.salesCount.toString(),
                modifier = Modifier.weight(1f)
            )
        }

        // Idle hides the seal card completely. Verifying, Sealed, Incomplete and NotVerified each
        // show it.
        if (daySealState != CashCloseViewModel.DaySealState.Idle) {
            Spacer(Modifier.height(16.dp))
            Box(modifier = Modifier.fillMaxWidth().widthIn(max = 440.dp)) {
                SealDayCard(daySealState)
            }
        }

        Spacer(Modifier.height(20.dp))

        Column(
            modifier = Modifier.fillMaxWidth().widthIn(max = 440.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            // Reprinting is always offered. The caller's lambda prints the completed close if one
            // exists.
            PosButton(
                text = "Reimprimir",
                onClick = onReprint,
                modifier = Modifier.fillMaxWidth(),
                style = ButtonStyle.Secondary,
                leadingIcon = { Icon(Icons.Rounded.Print, contentDescription = null) }
            )
            // The count-form dispatcher always turns this on and ties its enabled flag to whether
            // a print is running.
            if (showEmailButton) {
                PosButton(
                    text = "Enviar por correo",
                    onClick = onSendEmail,
                    modifier = Modifier.fillMaxWidth(),
                    style = ButtonStyle.Secondary,
                    enabled = emailEnabled,
                    leadingIcon = { Icon(Icons.Rounded.Email, contentDescription = null) }
                )
            }
            // Hidden while history is visible, so the button cannot open the screen that is
            // already open.
            if (showHistoryButton) {
                PosButton(
                    text = "Ver historial",
                    onClick = onViewHistory,
                    modifier = Modifier.fillMaxWidth(),
                    style = ButtonStyle.Secondary,
                    leadingIcon = { Icon(Icons.Rounded.History, contentDescription = null) }
                )
            }

            Spacer(Modifier.height(6.dp))

            // The only primary button here. It calls the caller's back action, which leaves the
            // cash-close screen.
            PosButton(
                text = "Volver a ventas",
                onClick = onBackToSales,
                modifier = Modifier.fillMaxWidth(),
                style = ButtonStyle.Primary
            )
        }
    }
}

// Primary action of the summary step: moves the flow on to the cash count.
@Composable
internal fun ContinueToCountButton(stepState: MutableState<CashCloseStep>) {
    // Always enabled. Setting the MutableState recomposes the count form, which owns the state,
    // onto the counting step.
    PosButton(
        text = "Continuar a conteo",
        onClick = { stepState.value = CashCloseStep.Counting },
        modifier = Modifier.fillMaxWidth(),
        style = ButtonStyle.Primary,
        trailingIcon = { Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null) }
    )
}

// Primary action of the counting step; only usable while `enabled` is true.
@Composable
internal fun ContinueToConfirmButton(viewModel: CashCloseViewModel, enabled: Boolean) {
    // Sends RequestClose. Whether the confirmation then opens is decided by the view model through
    // state.showConfirmation.
    PosButton(
        text = "Continuar a confirmar",
        onClick = { viewModel.handleIntent(CashCloseIntent.RequestClose) },
        modifier = Modifier.fillMaxWidth(),
        style = ButtonStyle.Primary,
        enabled = enabled,
        trailingIcon = { Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null) }
    )
}

/**
 * Returns a lambda that sends ConfirmClose, the same intent the confirmation dialog's confirm
 * button sends.
 */
internal fun closeAction(viewModel: CashCloseViewModel): () -> Unit =
    { viewModel.handleIntent(CashCloseIntent.ConfirmClose) }

// Body of the counting step; the form's callbacks are forwarded to the view model.
@Composable
internal fun CountingStepContent(
    summary: CashCloseSummaryDto,
    state: CashCloseState,
    enabled: Boolean,
    viewModel: CashCloseViewModel,
    modifier: Modifier
) {
    // Keypad input is turned into a whole new text: a key appends to the current text, so "12"
    // followed by "5" sends "125" and the decimal key gives "12.". Delete sends the text with its
    // last character dropped, so "125" becomes "12", and an empty text stays empty. The expected
    // drawer amount comes from the summary, and the other values come from state.
    CashCountInput(
        summary.expectedInDrawerCents,
        state.cashCountedText,
        state.cashCountedCents,
        state.cashDifferenceCents,
        state.notes,
        enabled,
        { viewModel.handleIntent(CashCloseIntent.UpdateCountedCash(state.cashCountedText + it)) },
        { viewModel.handleIntent(CashCloseIntent.RequestClose) },
        { viewModel.handleIntent(CashCloseIntent.UpdateCountedCash(state.cashCountedText.dropLast(1))) },
        { viewModel.handleIntent(CashCloseIntent.UpdateNotes(it)) },
        modifier
    )
}

// Input callback that is ignored while the form is disabled.
internal fun guardInput(enabled: Boolean, onInput: (String) -> Unit): (String) -> Unit =
    { if (enabled) onInput(it) }

// Click callback that is ignored while the form is disabled.
internal fun guardClick(enabled: Boolean, onClick: () -> Unit): () -> Unit =
    { if (enabled) onClick() }

@Composable
internal fun StatusChipContent(text: String, tone: StatusTone) {
    // Forwards the text and tone to StatusChip without changing them.
    StatusChip(text, tone)
}

/** Steps of the compact cash-close flow. */
internal enum class CashCloseStep { Summary, Counting }

/** State of one chip in the step list. */
enum class StepStatus { Done, Active, Pending }

/**
 * Past closes, newest first, 20 at a time. A selected close opens its detail beside the list, or
 * over it on compact layouts.
 */
@Composable
private fun CashCloseHistoryScreen(
    onBack: () -> Unit,
    onSelectClose: (CashRegisterCloseDto) -> Unit,
    viewModel: CashCloseViewModel,
    onPrint: (CashRegisterCloseDto) -> Unit,
    onEmail: (CashRegisterCloseDto) -> Unit,
) {
    // Collects the same view model state as the parent, so the list, the selection and the paging
    // flags all come from one source.
    val state by viewModel.state.collectAsState()
    val selected = state.selectedHistoryClose
    val isCompact = LocalWindowLayout.current.isCompact
    // Clears the selection through the view model. On compact layouts that takes the screen back
    // to the list.
    val onDismissDetail = { viewModel.handleIntent(CashCloseIntent.DismissHistoryDetail) }
    // On compact layouts a selected close takes over the whole screen. The early return skips the
    // list, which comes back once the selection is cleared.
    if (isCompact && selected != null) {
        CashCloseDetail(selected, onDismissDetail, { onPrint(selected) }, onEmail = { onEmail(selected) })
        return
    }
    Row(Modifier.fillMaxSize()) {
        // On compact layouts the list fills the screen. On wide layouts it is a fixed 380dp column
        // on the left of the detail pane.
        Column(if (isCompact) Modifier.fillMaxSize() else Modifier.width(380.dp).fillMaxHeight()) {
            // The subtitle shows the server total, not the number loaded, and the back arrow hides
            // history.
            ActionPanel("Historial de cortes", "${state.historyTotalCount} cortes", onBack)
            HorizontalDivider(color = PosPalette.divider)
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying items by id keeps each row's identity when more pages are added. A row is
                // highlighted when its id matches the selected close.
                items(state.history, key = { it.id }) { dto ->
                    closeSummary(dto, onClick = { onSelectClose(dto) }, highlighted = dto.id == selected?.id)
                }
                // "Cargar más" appears only while fewer closes are loaded than the total, for
                // example 20 of 45. It is disabled while a page is loading, so repeated taps do
                // not stack requests.
                if (state.history.size < state.historyTotalCount) {
                    item {
                        PosButton(
                            "Cargar más",
                            { viewModel.handleIntent(CashCloseIntent.LoadMoreHistory) },
                            Modifier.fillMaxWidth(),
                            ButtonStyle.Secondary,
                            enabled = !state.historyLoading,
                        )
                    }
                }
            }
        }
        // Only wide layouts get the divider and the right-hand pane, which shows the selected
        // close or an empty state filling the remaining width.
        if (!isCompact) {
            Box(Modifier.width(1.dp).fillMaxHeight().background(PosPalette.divider))
            if (selected != null) {
                CashCloseDetailPane(selected, { onPrint(selected) }, Modifier.weight(1f), onEmail = { onEmail(selected) })
            } else {
                CashCloseEmptyState(Modifier.weight(1f))
            }
        }
    }
}
