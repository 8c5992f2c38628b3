/*
 * Drives a cash-close screen that moves between a summary step and a cash-count step. The current
 * step lives in local Compose state inside renderCountContent, and the system back gesture can
 * step back from counting before it leaves the screen. User actions go to CashCloseViewModel as
 * Intent values. The keypad rebuilds the typed amount from state.amountInput and sends the whole
 * new string each time.
 */
package com.brarolia.pos.cashclose.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.feature.cashclose.data.CashCloseConfig
import com.brarolia.pos.feature.cashclose.data.CashCloseRepository
import com.brarolia.pos.feature.cashclose.data.CashDrawerMonitor
import com.brarolia.pos.feature.cashclose.presentation.CashCloseViewModel
import com.brarolia.pos.auth.model.LoginViewModel
import com.brarolia.pos.postsale.PrintPreviewViewModel
import com.brarolia.pos.feature.register.presentation.CashRegisterViewModel
import com.brarolia.pos.shared.api.dto.CashCloseSummaryDto
import com.brarolia.pos.shared.api.dto.CashRegisterCloseDto

/**
 * Chooses the content for the current step. Here requireCount only changes back handling; the
 * other flags are passed through to the child composables unchanged.
 */
@Composable
private fun renderCountContent(
    state: CashCloseViewModel.State,
    viewModel: CashCloseViewModel,
    requireCount: Boolean,
    showExpected: Boolean,
    selectedDenomination: Int,
    drawerCents: Long,
    cashierName: String,
    canEdit: Boolean,
    isReadOnly: Boolean,
    isPrinting: Boolean,
    onBack: () -> Unit,
    onPrintLastClose: () -> Unit,
) {
    // The step is held with remember rather than in the view model, so it resets to Summary
    // whenever this composable leaves composition.
    var step by remember { mutableStateOf(CashCloseStep.Summary) }

    // Back from counting returns to the summary first
    BackHandler {
        // When requireCount is false, back from Counting calls onBack and leaves the screen
        // instead of returning to the summary.
        if (requireCount && step == CashCloseStep.Counting) {
            step = CashCloseStep.Summary
        } else {
            onBack()
        }
    }

    when (step) {
        CashCloseStep.Summary -> {
            val summary = state.summary
            val expectedCents = state.expectedCents
            // Both values must be present. If either is null, the summary block is skipped, but
            // the actions below still show. A null counted amount is displayed as 0.
            if (summary != null && expectedCents != null) {
                Column(modifier = Modifier.fillMaxSize()) {
                    renderSummaryContent(
                        summary = summary,
                        expectedCents = expectedCents,
                        countedCents = state.countedCents ?: 0L,
                        isSubmitting = state.isSubmitting,
                        onConfirm = { viewModel.onIntent(CashCloseViewModel.Intent.ConfirmClose) },
                        onCancel = { viewModel.onIntent(CashCloseViewModel.Intent.Cancel) }
                    )
                }
            }
            // The actions sit outside the null check, so they appear even while the summary is
            // missing. onStartCount is the only way from this step into Counting.
            CashCloseActions(
                cashierName = cashierName,
                isReadOnly = isReadOnly,
                isPrinting = isPrinting,
                onStartCount = { step = CashCloseStep.Counting },
                onShowHistory = { viewModel.onIntent(CashCloseViewModel.Intent.ShowHistory) },
                onPrintSummary = { viewModel.onIntent(CashCloseViewModel.Intent.PrintSummary) },
                onRetry = { viewModel.onIntent(CashCloseViewModel.Intent.Retry) },
                onPrintLastClose = onPrintLastClose
            )
        }
        CashCloseStep.Counting -> {
            // Each keypad callback builds the next input from the current state.amountInput and
            // sends the full string. For example, with "12" typed, pressing 5 sends "125" and
            // backspace sends "1". Backspace on an empty input sends an empty string, because
            // dropLast never goes below zero characters.
            CountPanel(
                state = state,
                showExpected = showExpected,
                selectedDenomination = selectedDenomination,
                drawerCents = drawerCents,
                canEdit = canEdit,
                onDigit = { digit ->
                    viewModel.onIntent(CashCloseViewModel.Intent.UpdateAmount(state.amountInput + digit))
                },
                onDecimal = {
                    viewModel.onIntent(CashCloseViewModel.Intent.UpdateAmount(state.amountInput + DECIMAL_SEPARATOR))
                },
                onBackspace = {
                    viewModel.onIntent(CashCloseViewModel.Intent.UpdateAmount(state.amountInput.dropLast(1)))
                },
                onClear = { viewModel.onIntent(CashCloseViewModel.Intent.ClearInput) },
                onNotesChange = { notes -> viewModel.onIntent(CashCloseViewModel.Intent.UpdateNotes(notes)) },
                onCancel = { viewModel.onIntent(CashCloseViewModel.Intent.Cancel) },
                onShowHistory = { viewModel.onIntent(CashCloseViewModel.Intent.ShowHistory) }
            )
        }
    }
}

/**
 * Lays out a padded row holding two full-height panels separated by a fixed gap.
 */
@Composable
private fun renderSummaryContent(
    summary: CashCloseSummaryDto,
    expectedCents: Long,
    countedCents: Long,
    isSubmitting: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(modifier = modifier.fillMaxSize().padding(16.dp)) {
        // Weights 2 and 1 share the width left after the 16dp spacer. With 316dp inside the
        // padding, the first box gets 200dp and the second gets 100dp.
        Box(modifier = Modifier.weight(2f).fillMaxHeight())
        Spacer(modifier = Modifier.width(16.dp))
        Box(modifier = Modifier.weight(1f).fillMaxHeight())
    }
}

/**
 * Cash-close screen.
 *
 * Compact layouts step from the summary to the cash count on one column;
 * wide layouts show the summary in a side panel beside the cash count.
 */
