/*
 * Turns audit events into paged fetches from the audit log API and publishes the outcome as a
 * state flow. Each fetch first sets Loading, then a coroutine in the given scope replaces it with
 * Loaded or Error. A request counter lets only the newest fetch write its result.
 */
package com.brarolia.pos.audit.presentation

import com.brarolia.pos.remote.api.AuditLogApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel de la bitacora de auditoria con consulta paginada.
 */
class AuditViewModel(
    private val repository: AuditLogApi,
    private val scope: CoroutineScope
) {
    private val _state = MutableStateFlow<AuditState>(AuditState.Loading)
    val state: StateFlow<AuditState> = _state.asStateFlow()
    /**
     * Incremented for each fetch; older coroutines compare against it and drop their results.
     */
    private var latestRequest = 0

    fun onEvent(event: AuditEvent) {
        when (event) {
            is AuditEvent.Load -> loadPage(event.page, event.userId, event.action, event.entityType)
            is AuditEvent.ChangePage -> {
                // Ignored while a fetch is running or after an error, because the filters are read
                // from the loaded state.
                val current = _state.value as? AuditState.Loaded ?: return
                loadPage(event.page, current.selectedUserId, current.selectedAction, current.selectedEntityType)
            }
            is AuditEvent.ApplyFilters -> loadPage(0, event.userId, event.action, event.entityType)
        }
    }

    private fun loadPage(page: Int, userId: String?, action: String?, entityType: String?) {
        _state.value = AuditState.Loading
        val request = ++latestRequest
        scope.launch {
            // Asks for 50 entries per page; if another fetch starts first, say request 1 against
            // latestRequest 2, this result is discarded.
            repository.getAuditLog(page, 50, userId, action, entityType)
                .onSuccess { response ->
                    if (request != latestRequest) return@onSuccess
                    _state.value = AuditState.Loaded(
                        entries = response.content,
                        totalPages = response.totalPages,
                        page = response.page,
                        selectedUserId = userId,
                        selectedAction = action,
                        selectedEntityType = entityType
                    )
                }
                .onFailure { e ->
                    if (request != latestRequest) return@onFailure
                    _state.value = AuditState.Error(e.message ?: "Error al cargar la bitacora")
                }
        }
    }
}
