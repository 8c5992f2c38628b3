/*
 * Fetches the scored suggestions for one customer and writes them into a Compose state, so the UI
 * reading that state recomposes.
 */
package com.brarolia.pos.cashclose.ui

import androidx.compose.runtime.MutableState
import com.brarolia.pos.customer.CustomerRepository
import com.brarolia.pos.customer.ScoredSuggestion
import com.brarolia.pos.shared.api.dto.CustomerDto
import kotlinx.datetime.Clock

class CustomerSalesLoader(
    private val repository: CustomerRepository,
    private val customer: CustomerDto,
    private val salesState: MutableState<List<ScoredSuggestion>>
) {

    suspend fun load() {
        val suggestions = runCatching {
            // The current instant is read on every call, so each load ranks against the moment it
            // runs.
            repository.suggestionsFor(customer.id, Clock.System.now())
        }
        // A failed lookup leaves the list empty
        salesState.value = suggestions.getOrDefault(emptyList())
    }
}
