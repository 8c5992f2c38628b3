package com.brarolia.pos.navigation

import androidx.compose.runtime.Composable
import com.brarolia.pos.core.access2.currentPermissions
import com.brarolia.pos.core.access2.hasPermission
import com.brarolia.pos.shared.api.rbac.Permission

/**
 * Resolves which screen the user should be shown for the given permissions:
 * the POS screen when sales can be created, Home otherwise.
 */
fun resolveScreen(permissions: List<String>): AppRoute {
    // Only SALES_CREATE decides. Any list without it, including an empty one, resolves to Home.
    val hasSalesCreate = hasPermission(permissions, Permission.SALES_CREATE)
    return if (hasSalesCreate) AppRoute.Pos else AppRoute.Home
}

/**
 * Composable helper to resolve the screen for the current user's permissions.
 */
@Composable
fun resolveScreenComposable(): AppRoute {
    val permissions = currentPermissions()
    return resolveScreen(permissions)
}
