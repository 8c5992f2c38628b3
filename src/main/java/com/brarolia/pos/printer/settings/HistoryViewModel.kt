package com.brarolia.pos.printer.settings

import com.brarolia.pos.shared.api.dto.SaleDto
import com.brarolia.pos.sync.SaleRepository
import com.brarolia.pos.sync.SalesHistoryFilter
import com.brarolia.pos.sync.SalesPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger

/**
 * Sales history: one page of 20 sales for the filter, its totals and the ids of sales with returns.
 */
class HistoryViewModel(
    private val saleRepository: SaleRepository,
    private val scope: CoroutineScope,
) {
    data class State(
        val filter: SalesHistoryFilter = SalesHistoryFilter(),
        val page: SalesPage<SaleDto> = SalesPage(emptyList(), 0, 0, 0, 20),
        val returnedSaleIds: Set<String> = emptySet(),
        val error: String? = null,
    )

    private val mutableState = MutableStateFlow(State())
    val stateFlow: StateFlow<State> = mutableState.asStateFlow()
    private val latestRequest = AtomicInteger(0)

    /** Loads [page] of the sales matching [filter]; a new filter starts again at page 0. */
    fun load(tenantId: String, filter: SalesHistoryFilter = mutableState.value.filter, page: Int = 0) {
        // The filter shows at once, so typed text is never lost while a page loads; a page that
        // arrives after the filter changed again, or after a newer load started, is dropped.
        val request = latestRequest.incrementAndGet()
        mutableState.value = mutableState.value.copy(filter = filter)
        scope.launch {
            try {
                val result = saleRepository.loadHistoryPage(tenantId, "", filter, page, 20)
                val returned = saleRepository.getSaleIdsWithReturns()
                if (mutableState.value.filter != filter || request != latestRequest.get()) return@launch
                mutableState.value = mutableState.value.copy(
                    page = result,
                    returnedSaleIds = returned,
                    error = null,
                )
            } catch (e: Exception) {
                mutableState.value = mutableState.value.copy(error = "No se pudo cargar el historial: ${e.message}")
            }
        }
    }
}
