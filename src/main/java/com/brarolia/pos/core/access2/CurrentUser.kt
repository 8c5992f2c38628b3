/*
 * Reads the login view model's auth state inside Compose, so callers recompose when it changes;
 * any state other than Authenticated yields no permissions and a null user id.
 */
package com.brarolia.pos.core.access2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.brarolia.pos.auth.model.AuthState
import com.brarolia.pos.auth.model.LoginViewModel
import org.koin.compose.koinInject

@Composable
fun currentPermissions(loginViewModel: LoginViewModel = koinInject()): List<String> {
    val authState by loginViewModel.stateFlow.collectAsState()
    val perms = (authState as? AuthState.Authenticated)?.user?.role?.permissions ?: emptyList()
    // Narrows the role's keys by the resolved mode, so in CONSULTA only read-only keys remain.
    return filterByMode(perms, resolveMode())
}

@Composable
fun currentUserId(loginViewModel: LoginViewModel = koinInject()): String? {
    val authState by loginViewModel.stateFlow.collectAsState()
    return (authState as? AuthState.Authenticated)?.user?.id
}
