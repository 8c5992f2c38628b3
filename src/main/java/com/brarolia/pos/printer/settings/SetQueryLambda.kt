package com.brarolia.pos.printer.settings

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class SetQueryLambda(
    private val viewModel: SnackbarHostState,
    private val query: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Shows a snackbar with the query captured when this was built, whatever scope it gets.
     */
    override suspend fun invoke(p1: CoroutineScope) {
        viewModel.showSnackbar(query)
    }
}
