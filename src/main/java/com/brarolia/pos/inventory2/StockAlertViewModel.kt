/*
 * Loads a tenant's low-stock alerts and the stock policy, sorts the alerts into three severity
 * buckets and publishes the results through StateFlows. Each public method launches a coroutine in
 * the supplied scope and writes its result back into the flows. Failures become an error message
 * in State rather than propagating. The count flow is written by both loading paths, so whichever
 * finishes last sets it.
 */
package com.brarolia.pos.inventory2

import com.brarolia.pos.inventory.InventoryApi
import com.brarolia.pos.shared.api.dto.StockLevelDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for stock level alerts.
 *
 * Groups stock levels into critical/high/medium alerts by their severity.
 */
class StockAlertViewModel(
    private val repository: InventoryApi,
    private val scope: CoroutineScope
) {
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Holds the number of classified alerts across all buckets, not just critical ones; for
     * example, 2 critical, 1 high and 3 medium give 6.
     */
    private val _criticalCount = MutableStateFlow(0)
    val criticalCount: StateFlow<Int> = _criticalCount.asStateFlow()

    data class State(
        val isLoading: Boolean = false,
        val critical: List<StockLevelDto> = emptyList(),
        val high: List<StockLevelDto> = emptyList(),
        val medium: List<StockLevelDto> = emptyList(),
        val policy: String = "WARN",
        val error: String? = null
    ) {
        val alertCount: Int get() = critical.size + high.size + medium.size
    }

    fun loadAlerts(tenantId: String) {
        // Set before launching so observers see loading at once, and any stale error is cleared.
        _state.value = _state.value.copy(isLoading = true, error = null)
        scope.launch {
            // Both calls share one runCatching, so if the policy load fails the fetched levels are
            // dropped and the previous lists stay.
            runCatching {
                val levels = repository.listLowStockAlerts(tenantId)
                val policy = repository.loadStockPolicy()
                levels to policy
            }.onSuccess { (levels, policy) ->
                val groups = groupAlerts(levels)

                _criticalCount.value = groups.total
                // A fresh State replaces the old one instead of copying it, so no earlier error
                // survives a successful load.
                _state.value = State(
                    isLoading = false,
                    critical = groups.critical,
                    high = groups.high,
                    medium = groups.medium,
                    policy = policy
                )
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = error.message ?: "Error al cargar alertas"
                )
            }
        }
    }

    fun refreshCriticalCount(tenantId: String) {
        scope.launch {
            runCatching { repository.listLowStockAlerts(tenantId) }
                .onSuccess { levels ->
                    _criticalCount.value = levels.count {
                        // Any non-null severity counts; on failure the count is left unchanged.
                        SeverityLevels.classify(it.currentStock, it.minimumStock) != null
                    }
                }
        }
    }

    fun savePolicy(policy: String) {
        scope.launch {
            runCatching { repository.saveStockPolicy(policy) }
                .onSuccess { _state.value = _state.value.copy(policy = policy) }
                .onFailure { error ->
                    _state.value = _state.value.copy(error = error.message ?: "Error al guardar politica")
                }
        }
    }

    private fun groupAlerts(levels: List<StockLevelDto>): AlertGroups {
        val critical = mutableListOf<StockLevelDto>()
        val high = mutableListOf<StockLevelDto>()
        val medium = mutableListOf<StockLevelDto>()

        // Levels classified as null or as any other string land in no bucket.
        for (level in levels) {
            // Levels without a severity raise no alert
            when (SeverityLevels.classify(level.currentStock, level.minimumStock)) {
                "CRITICAL" -> critical.add(level)
                "HIGH" -> high.add(level)
                "MEDIUM" -> medium.add(level)
            }
        }

        // Critical alerts are ordered by ascending stock, so the lowest comes first; the others
        // are ordered by name, with a null name sorting as an empty string.
        return AlertGroups(
            critical = critical.sortedBy { it.currentStock },
            high = high.sortedBy { it.productName ?: "" },
            medium = medium.sortedBy { it.productName ?: "" }
        )
    }

    private class AlertGroups(
        val critical: List<StockLevelDto>,
        val high: List<StockLevelDto>,
        val medium: List<StockLevelDto>
    ) {
        val total: Int get() = critical.size + high.size + medium.size
    }
}
