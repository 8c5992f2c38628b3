package com.brarolia.pos.reports2

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.feature.reports.model.ProductLine
import com.brarolia.pos.abc.CostViewModel
import org.koin.compose.koinInject

// Profit report screen. Its view model, file dialogs and exporter come from the Koin
// scope. Without access it only shows a short description of the report; otherwise it
// loads the report, handles the view model's effects and shows messages and errors in
// a snackbar.
@Composable
fun ReportScreen(
    hasAccess: Boolean,
    viewModel: CostViewModel = koinInject(),
    dialogs: FileDialogs = koinInject(),
    reportExporter: ReportExporter = koinInject(),
) {
    // Without access nothing is loaded and no effects are collected.
    if (!hasAccess) {
        TextLabel("Reporte de ganancias", "Mira tu ganancia real por producto y por lote de compra, con el costo real de cada venta.")
    } else {
        val uiState by viewModel.uiState.collectAsState()
        val snackbarHostState = remember { SnackbarHostState() }
        // Keyed on Unit, the load runs once each time the screen enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) { viewModel.onEvent(CostViewModel.CostEvent.Load) }
        LaunchedEffect(Unit) {
            // Collection lasts while the screen is composed and stops when it leaves.
            viewModel.effects.collect { effect ->
                handleReportEffect(effect, this, dialogs, snackbarHostState, reportExporter)
            }
        }
        // Each message or error is shown once and then reported back as handled.
        LaunchedEffect(uiState.message, uiState.error) {
            uiState.message?.let { message ->
                snackbarHostState.showSnackbar(message, duration = SnackbarDuration.Short)
                // showSnackbar suspends until the snackbar is dismissed or times out, so the
                // message is reported as handled only after it has been on screen.
                viewModel.onEvent(CostViewModel.CostEvent.MessageShown)
            }
            // When both a message and an error are set, the error waits until the message snackbar
            // ends.
            uiState.error?.let { error ->
                snackbarHostState.showSnackbar(error, duration = SnackbarDuration.Short)
                viewModel.onEvent(CostViewModel.CostEvent.ErrorShown)
            }
        }
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
            ProfitReportContent(uiState, viewModel, reportExporter, padding)
        }
    }
}

// Lines that were sold but have no recorded cost.
private fun filterUnsoldBatches(batches: List<ProductLine>): List<ProductLine> {
    return batches.filter { it.costCents == 0L && it.revenueCents > 0L }
}
