package com.brarolia.pos.cashclose.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.cart.CashCloseViewModel
import com.brarolia.pos.core.ui.components.AlertLevel
import com.brarolia.pos.core.ui.components.DialogContentKt
import com.brarolia.pos.core.ui.components.EnaroStateCta
import com.brarolia.pos.core.ui.components.SkeletonScreens
import com.brarolia.pos.core.ui.components.StatusBanner
import com.brarolia.pos.core.ui.components.ShowDialog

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
) {
    when {
        // The skeleton shows only on the first load. Once a summary exists, a reload keeps the
        // current content on screen instead of replacing it with placeholders.
        state.isLoading && state.shiftSummary == null && !state.closeCompleted -> {
            SkeletonScreens.SkeletonItems(
                modifier = Modifier.padding(16.dp),
                rowCount = 5,
            )
        }

        // This is checked before the null-summary branch, so a finished close still shows its
        // result even when the shift summary is gone.
        state.closeCompleted && state.completedClose != null -> {
            CashCloseContent(
                completedClose = state.completedClose!!,
                onSummary = { viewModel.onEvent(CashCloseEvent.SummaryOpened) },
                onCount = { viewModel.onEvent(CashCloseEvent.CountSubmitted) },
                onBack = onBack,
                seal = state.seal,
                isCounting = isConfirmEnabled,
                isPrinting = isPrinting,
                isHistoryVisible = isHistoryVisible,
                onPrint = onPrint,
            )
        }

        // A missing summary outside the first load is shown as an error. The retry button sends
        // RecountRequested.
        state.shiftSummary == null -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                StatusBanner(
                    icon = Icons.Outlined.ErrorOutline,
                    title = "No se pudo cargar el turno",
                    message = "No pudimos calcular el resumen del turno actual. Inténtalo de nuevo.",
                    alertLevel = AlertLevel.Error,
                    cta =
                        EnaroStateCta(
                            label = "Reintentar",
                            onClick = { viewModel.onEvent(CashCloseEvent.RecountRequested) },
                        ),
                )
            }
        }

        else -> {
            CashCloseContent(
                state = state,
                viewModel = viewModel,
                isCounting = isCounting,
                isConfirmEnabled = isConfirmEnabled,
                notes = notes,
                showConfirmation = showConfirmation,
                onBack = onBack,
                cashCountedCents = cashCountedCents,
                amountCents = amountCents,
            )
        }
    }

    // These are copied into locals so Kotlin can smart-cast them to non-null inside the dialog
    // lambda. The dialog sits outside the when, so it overlays whichever branch is shown.
    val summary = state.shiftSummary
    val cashCounted = state.cashCountedCents
    if (state.showConfirmation && summary != null && cashCounted != null) {
        ShowDialog(
            onDismiss = { viewModel.onEvent(CashCloseEvent.PrintRequested) },
            content = {
                DialogContentKt.dialogPracticeBody(summary, cashCounted, state, viewModel)
            },
        )
    }
}
