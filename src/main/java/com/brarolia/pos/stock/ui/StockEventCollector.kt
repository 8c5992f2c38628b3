/*
 * Routes each emitted event by its AlertSheetHost subtype. Snackbar is only shown, while Message
 * and AlertSheetState first ask StockAlertViewModel to refresh the critical count for the
 * authenticated tenant, and skip that when no one is signed in. The auth state is read at each
 * emission rather than captured at construction.
 */
package com.brarolia.pos.stock.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.brarolia.pos.auth.model.AuthState
import com.brarolia.pos.inventory2.BasketController.AlertSheetHost
import com.brarolia.pos.inventory2.StockAlertViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class StockEventCollector<T>(
    private val snackbarState: SnackbarHostState,
    private val previousItem: State<AuthState.Authenticated?>,
    private val callback: StockAlertViewModel,
    private val pendingEvent: MutableState<AlertSheetHost.AlertSheetState?>,
) : FlowCollector<T> {
    override suspend fun emit(`value`: T) {
        // A value of any other type makes this cast throw out of emit.
        val event: AlertSheetHost = `value` as AlertSheetHost;
        when (event) {
            is AlertSheetHost.Snackbar -> {
                snackbarState.showSnackbar(message = event.message, duration = SnackbarDuration.Short);
            }
            is AlertSheetHost.Message -> {
                val authenticated: AuthState.Authenticated? = previousItem.value;
                if (authenticated != null) callback.refreshCriticalCount(tenantId = authenticated.tenantId);
                // The refresh comes first because showSnackbar suspends until the snackbar is
                // dismissed.
                snackbarState.showSnackbar(message = event.message, duration = SnackbarDuration.Short);
            }
            is AlertSheetHost.AlertSheetState -> {
                val authenticated: AuthState.Authenticated? = previousItem.value;
                if (authenticated != null) callback.refreshCriticalCount(tenantId = authenticated.tenantId);
                // Stored here so that observers of pendingEvent can show it.
                pendingEvent.value = event;
            }
        }
    }
}
