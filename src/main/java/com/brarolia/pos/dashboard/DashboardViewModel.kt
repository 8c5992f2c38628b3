/*
 * Holds the dashboard's single HomeState in a MutableStateFlow and exposes it read-only; every
 * update replaces it with a copy. Start and Refresh trigger a full load from the repository and,
 * the first time, start one collector that reloads on sales, stock, inventory-movement or
 * cash-close reports. Choosing a top period launches its own top-products load. Both loads write
 * topProducts only if that period is still selected. All coroutines run in the injected scope, so
 * the caller controls how long they live.
 */
package com.brarolia.pos.dashboard

import com.brarolia.pos.home.data.HomeDataSource
import com.brarolia.pos.shared.sync.model.ReportType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter

/**
 * ViewModel del dashboard. Las acciones llegan por [dispatch] y el estado
 * (`HomeState`) se expone en [state]; los datos se cargan desde
 * [HomeDataSource].
 */
class DashboardViewModel(
    private val repository: HomeDataSource,
    private val scope: CoroutineScope,
    private val reportFlow: Flow<ReportType> = emptyFlow(),
) {

    sealed interface DashboardAction {
        data object Start : DashboardAction
        data object Refresh : DashboardAction
        data class SelectTopPeriod(val period: Period) : DashboardAction
        data class SelectTopMetric(val metric: Metric) : DashboardAction
        data object DismissError : DashboardAction
    }

    private val _state = MutableStateFlow(HomeState())
    val state: StateFlow<HomeState> = _state.asStateFlow()

    /**
     * Null until the first Start or Refresh, then set once; the shown code never clears it, so at
     * most one report collector exists.
     */
    private var collectJob: Job? = null

    fun dispatch(action: DashboardAction) {
        when (action) {
            DashboardAction.Start, DashboardAction.Refresh -> {
                loadDashboard()
                // Start and Refresh share this branch, and without the guard each dispatch would
                // add another collector, so every report would trigger several reloads.
                if (collectJob == null) {
                    // Recarga el dashboard cuando llega uno de estos tipos de reporte.
                    collectJob = scope.launch {
                        // With the default emptyFlow the collection ends at once, but collectJob
                        // stays non-null, so no collector is started later.
                        reportFlow
                            .filter { it == ReportType.SALES || it == ReportType.STOCK || it == ReportType.INVENTORY_MOVEMENTS || it == ReportType.CASH_CLOSES }
                            .collect { loadDashboard() }
                    }
                }
            }
            is DashboardAction.SelectTopPeriod -> {
                // The period changes at once, but topProducts is replaced only on success and while
                // the period is still selected, so a failed or superseded load keeps the list.
                _state.value = _state.value.copy(topPeriod = action.period)
                scope.launch {
                    runCatching { repository.loadTopProductsForPeriod(action.period) }
                        .onSuccess { top ->
                            if (_state.value.topPeriod == action.period) _state.value = _state.value.copy(topProducts = top)
                        }
                        .onFailure { e ->
                            _state.value = _state.value.copy(error = e.message)
                        }
                }
            }
            is DashboardAction.SelectTopMetric -> {
                // Only the stored metric changes; nothing is reloaded.
                _state.value = _state.value.copy(topMetric = action.metric)
            }
            DashboardAction.DismissError -> {
                _state.value = _state.value.copy(error = null)
            }
        }
    }

    private fun loadDashboard() {
        // Any earlier error is cleared when a load starts, and the failure branch sets it again
        // only if this load fails.
        _state.value = _state.value.copy(isLoading = true, error = null)
        // The period is read before launching so the result can be checked against it. For
        // example, if a load starts with period A and period B is chosen before it finishes, A's
        // topProducts are dropped and B's list is kept, while the other fields still update.
        val period = _state.value.topPeriod
        scope.launch {
            runCatching { repository.loadDashboard(period) }
                .onSuccess { snapshot ->
                    _state.value = _state.value.copy(
                        isLoading = false,
                        businessName = snapshot.businessName,
                        userName = snapshot.userName,
                        todayIso = snapshot.todayIso,
                        hero = snapshot.hero,
                        monthSales = snapshot.monthSales,
                        avgTicket = snapshot.avgTicket,
                        profit = snapshot.profit,
                        inventoryAlert = snapshot.inventoryAlert,
                        lastClose = snapshot.lastClose,
                        topProducts = if (_state.value.topPeriod == period) snapshot.topProducts else _state.value.topProducts,
                        payments = snapshot.payments,
                    )
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(isLoading = false, error = e.message)
                }
        }
    }
}
