package com.brarolia.pos

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.brarolia.pos.audit.ui.AuditLogScreen
import com.brarolia.pos.audit.ui.UserListScreen
import com.brarolia.pos.customer.ui.Content as CustomerScreen
import com.brarolia.pos.product.ui.CatalogScreen
import com.brarolia.pos.product.ui.Screen as CategoryScreen
import com.brarolia.pos.roles.ui.RolesScreen
import com.brarolia.pos.stock.ui.InventoryScreen

/**
 * Each lambda is created once, when this object is first used, and the same instance is handed out
 * on every read. Every optional parameter of the screens takes its default.
 */
object ComposableLambdas {
    @JvmStatic
    val userListScreen: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { UserListScreen() }
    @JvmStatic
    val auditLogScreen: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { AuditLogScreen() }
    @JvmStatic
    val rolesScreen: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { RolesScreen() }
    @JvmStatic
    val productListScreen: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { CatalogScreen() }
    @JvmStatic
    val categoryListScreen: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { CategoryScreen() }
    @JvmStatic
    val inventoryScreen: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { InventoryScreen() }
    /**
     * Unlike the others, this one takes no scope or entry arguments.
     */
    @JvmStatic
    val customerScreen: @Composable () -> Unit = { CustomerScreen() }
}
