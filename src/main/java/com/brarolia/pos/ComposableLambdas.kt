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
    val lambda1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { UserListScreen() }
    @JvmStatic
    val lambda2: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { AuditLogScreen() }
    @JvmStatic
    val lambda3: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { RolesScreen() }
    @JvmStatic
    val lambda4: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { CatalogScreen() }
    @JvmStatic
    val lambda5: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { CategoryScreen() }
    @JvmStatic
    val lambda6: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { InventoryScreen() }
    /**
     * Unlike the others, this lambda takes no scope or entry arguments.
     */
    @JvmStatic
    val lambda7: @Composable () -> Unit = { CustomerScreen() }
}
