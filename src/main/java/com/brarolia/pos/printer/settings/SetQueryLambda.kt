package com.brarolia.pos.printer.settings

import androidx.compose.material3.bB
import kotlinx.coroutines.CoroutineScope

internal class SetQueryLambda(
    private val viewModel: bB,
    private val query: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs viewModel.a with the query captured when this was built, whatever scope it gets.
     */
    override suspend fun invoke(p1: CoroutineScope) {
        viewModel.a(query)
    }
}
