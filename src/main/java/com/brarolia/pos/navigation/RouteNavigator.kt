package com.brarolia.pos.navigation

import androidx.navigation.NavHostController

/** Navigates to a route as a fresh start: the back stack is cleared, so Back can't return. */
object RouteNavigator {
    fun navigate(navController: NavHostController, route: AppRoute) {
        navController.navigate(route) {
            popUpTo(navController.graph.id) { inclusive = true }
            launchSingleTop = true
        }
    }
}
