package com.brarolia.pos.cashclose.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.feature.cashclose.viewmodel.CashCloseViewModel
import com.brarolia.pos.feature.cashclose.viewmodel.CashCloseViewModel.CashCloseIntent
import com.brarolia.pos.feature.cashclose.viewmodel.CashCloseViewModel.State as CashCloseState
import com.brarolia.pos.shared.api.dto.CashCloseSummaryDto

// Primary action of the summary step: moves the flow on to the cash count.
@Composable
internal fun ContinueToCountButton(stepState: MutableState<CashCloseStep>) {
    // Sets the step directly without going through the view model, so nothing is validated before
    // counting starts.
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
    // Unlike the summary step, the step change here is left to the view model; this button only
    // sends the intent.
    PosButton(
        text = "Continuar a confirmar",
        onClick = { viewModel.onIntent(CashCloseIntent.ContinueToConfirm) },
        modifier = Modifier.fillMaxWidth(),
        style = ButtonStyle.Primary,
        enabled = enabled,
        trailingIcon = { Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null) }
    )
}

/**
 * Returns a callback rather than sending the intent, so Close is dispatched only when the callback
 * is invoked, and each call builds a new lambda.
 */
internal fun closeAction(viewModel: CashCloseViewModel): () -> Unit =
    { viewModel.onIntent(CashCloseIntent.Close) }

// Body of the counting step; the form's callbacks are forwarded to the view model.
@Composable
internal fun CountingStepContent(
    summary: CashCloseSummaryDto,
    state: CashCloseState,
    enabled: Boolean,
    viewModel: CashCloseViewModel,
    modifier: Modifier
) {
    // Arguments are positional, so their order must match CashCountForm's parameter list; swapping
    // two values of the same type would still compile.
    CashCountForm(
        summary.expectedInDrawerCents,
        state.countedInput,
        state.countedCents,
        state.differenceCents,
        state.note,
        enabled,
        { viewModel.onIntent(CashCloseIntent.CountedInputChanged(it)) },
        { viewModel.onIntent(CashCloseIntent.Recount) },
        { viewModel.onIntent(CashCloseIntent.Confirm) },
        { viewModel.onIntent(CashCloseIntent.NoteChanged(it)) },
        modifier
    )
}

// Input callback that is ignored while the form is disabled.
internal fun guardInput(enabled: Boolean, onInput: (String) -> Unit): (String) -> Unit =
    { if (enabled) onInput(it) }

// Click callback that is ignored while the form is disabled.
internal fun guardClick(enabled: Boolean, onClick: () -> Unit): () -> Unit =
    { if (enabled) onClick() }

/**
 * Thin wrapper that passes text and tone straight to StatusChip.
 */
@Composable
internal fun StatusChipContent(text: String, tone: StatusTone) {
    StatusChip(text, tone)
}
