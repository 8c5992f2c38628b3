package com.brarolia.pos.sync2

import com.brarolia.pos.shared.api.dto.DataFreshnessDto

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Frescura de datos del tenant, observable. [EMPTY] no consulta nada y se queda en `null`.
 */
interface DataFreshnessSource {
    val freshness: StateFlow<DataFreshnessDto?>
    suspend fun refresh()

    companion object {
        // Freshness stays null forever and refresh changes nothing, so callers always get a
        // non-null source.
        val EMPTY: DataFreshnessSource = object : DataFreshnessSource {
            override val freshness: StateFlow<DataFreshnessDto?> =
                MutableStateFlow<DataFreshnessDto?>(null).asStateFlow()
            override suspend fun refresh() = Unit
        }
    }
}
