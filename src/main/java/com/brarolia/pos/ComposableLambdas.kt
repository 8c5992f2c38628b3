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
 * on every read.
 */
object ComposableLambdas {
    @JvmStatic
    val lambda1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
        toolbarContent(this, entry)
    }
    @JvmStatic
    val lambda2: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
        listContent(this, entry)
    }
    @JvmStatic
    val lambda3: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
        formContent(this, entry)
    }
    @JvmStatic
    val lambda4: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
        dialogContent(this, entry)
    }
    @JvmStatic
    val lambda5: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
        bannerContent(this, entry)
    }
    @JvmStatic
    val lambda6: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
        footerContent(this, entry)
    }
    /**
     * Unlike the others, this lambda takes no scope or entry arguments.
     */
    @JvmStatic
    val lambda7: @Composable () -> Unit = { PreviewContent() }

    // Every optional parameter takes its default.
    @Composable
    private fun toolbarContent(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        UserListScreen()
    }

    @Composable
    private fun listContent(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AuditLogScreen()
    }

    @Composable
    private fun formContent(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RolesScreen()
    }

    @Composable
    private fun dialogContent(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CatalogScreen()
    }

    @Composable
    private fun bannerContent(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CategoryScreen()
    }

    @Composable
    private fun footerContent(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        InventoryScreen()
    }

    @Composable
    private fun PreviewContent() {
        CustomerScreen()
    }
}
