package com.brarolia.pos.cashclose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.TotalRow
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass as LocalWindowLayout
import com.brarolia.pos.feature.cashclose.presentation.CashCloseViewModel
import com.brarolia.pos.feature.cashclose.presentation.canSubmitCount

/**
 * Cash-close screen.
 *
 * Compact layouts step from the summary to the cash count on one column;
 * wide layouts show the summary in a side panel beside the cash count.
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
    // The screen needs a loaded summary, and this throws if state.summary is null, so callers must
    // render it only once a summary exists.
    val summary = state.summary!!
    // Saved with rememberSaveable, so the compact step survives recreation. The wide layout
    // ignores it and shows both panes.
    var step by rememberSaveable { mutableStateOf(CashCloseStep.Summary) }
    val isCompact = LocalWindowLayout.current.isCompact

    // On compact layouts back first returns from the count to the summary.
    val onBackPressed: () -> Unit = {
        if (isCompact && step == CashCloseStep.Counting) {
            step = CashCloseStep.Summary
        } else {
            onBack()
        }
    }

    // Null means no cancel action. The compact header gets null and the wide panel omits its
    // cancel button.
    val onCancel: (() -> Unit)? =
        if (showConfirmation) {
            { viewModel.cancel() }
        } else {
            null
        }

    // One flag gates the continue action in both layouts, so compact and wide submit under the
    // same rule.
    val canContinue = canSubmitCount(loading, state.cashCount)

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

    // A single definition keeps the count form identical in both layouts. Only the modifier
    // differs.
    val countingContent: @Composable (Modifier) -> Unit = { modifier ->
        CashCountForm(summary, state, loading, viewModel, modifier)
    }

    if (isCompact) {
        Column(rootModifier) {
            CashCloseHeader(
                if (step == CashCloseStep.Summary) "Corte de caja" else "Conteo de efectivo",
                if (step == CashCloseStep.Summary) "${state.registerName} \u00b7 $notes" else "Paso 2 de 3",
                onBackPressed,
                onCancel,
            )
            CashCloseStepper(stepItems(step, state.closeStatus))
            HorizontalDivider(color = PosPalette.divider)
            // The notice appears only once loading has finished. The wide panel applies the same
            // rule.
            if (!loading) {
                CashCloseNotice()
            }

            // Weight makes this area take the height left over, which keeps the total row pinned
            // below the scrolling content.
            Box(Modifier.weight(1f)) {
                val contentModifier =
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                when (step) {
                    CashCloseStep.Summary ->
                        SummaryContent(
                            summary,
                            isBusy,
                            contentModifier,
                            counted,
                            countedCents,
                            state.paymentBreakdown,
                            state.movements,
                        )
                    CashCloseStep.Counting -> countingContent(contentModifier)
                }
            }

            // The bottom row follows the step. The summary shows the grand total and starts the
            // count, while counting shows the continue actions.
            when (step) {
                CashCloseStep.Summary ->
                    TotalRow(
                        label = "Total general",
                        value = MoneyFormatter.format(summary.grandTotalCents),
                    ) {
                        SummaryActions(compact = it, onStartCount = { step = CashCloseStep.Counting })
                    }
                CashCloseStep.Counting ->
                    TotalRow {
                        CountingActions(viewModel, canContinue, it)
                    }
            }
        }
    } else {
        Row(rootModifier) {
            Column(
                Modifier
                    .width(360.dp)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
            ) {
                if (onCancel != null) {
                    CancelButton(onCancel)
                    Spacer(Modifier.height(16.dp))
                }
                // Both panes are visible at once on wide layouts, so the stepper always shows the
                // counting step here rather than following step.
                CashCloseStepper(stepItems(CashCloseStep.Counting, state.closeStatus))
                Spacer(Modifier.height(16.dp))
                if (!loading) {
                    CashCloseNotice()
                    Spacer(Modifier.height(12.dp))
                }
                SummaryContent(
                    summary = summary,
                    isBusy = isBusy,
                    counted = counted,
                    countedCents = countedCents,
                    paymentBreakdown = state.paymentBreakdown,
                    movements = state.movements,
                )
            }

            // This is a 1 dp full-height rule separating the summary panel from the count.
            Box(
                Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(PosPalette.divider),
            )

            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Capping the width keeps the form readable on wide screens, and the parent column
                // centres it.
                Column(Modifier.widthIn(max = 440.dp)) {
                    Text(
                        "Conteo de efectivo",
                        color = PosPalette.textPrimary,
                        style = PosTypography.sectionTitle,
                    )
                    Spacer(Modifier.height(16.dp))
                    countingContent(Modifier.fillMaxWidth())
                    Spacer(Modifier.height(16.dp))
                    PosButton(
                        "Continuar a confirmar",
                        { viewModel.continueToConfirm() },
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
