package com.brarolia.pos

import androidx.compose.a.d
import androidx.compose.d.d.g
import androidx.compose.runtime.Composer
import androidx.e.u
import com.brarolia.pos.audit.ui.AuditLogScreen
import com.brarolia.pos.audit.ui.ScaffoldComposables
import com.brarolia.pos.customer.ui.CustomerScreenKt
import com.brarolia.pos.product.ui.CatalogScreenKt
import com.brarolia.pos.product.ui.CategoryScreen
import com.brarolia.pos.roles.ui.RolesScreenKt2
import com.brarolia.pos.stock.ui.StockScreenKt

/**
 * Each lambda is created once, when this object is first used, and the same instance is handed out
 * on every read.
 */
object ComposableLambdas {
    @JvmStatic
    val lambda1: (d, u, Composer, Int) -> Unit = g.a(-1579782101, false) { scope: d, entry: u, composer: Composer, changed: Int ->
        toolbarContent(scope, entry, composer, changed)
    } as (d, u, Composer, Int) -> Unit
    @JvmStatic
    val lambda2: (d, u, Composer, Int) -> Unit = g.a(-437434516, false) { scope: d, entry: u, composer: Composer, changed: Int ->
        listContent(scope, entry, composer, changed)
    } as (d, u, Composer, Int) -> Unit
    @JvmStatic
    val lambda3: (d, u, Composer, Int) -> Unit = g.a(704913069, false) { scope: d, entry: u, composer: Composer, changed: Int ->
        formContent(scope, entry, composer, changed)
    } as (d, u, Composer, Int) -> Unit
    @JvmStatic
    val lambda4: (d, u, Composer, Int) -> Unit = g.a(1847260654, false) { scope: d, entry: u, composer: Composer, changed: Int ->
        dialogContent(scope, entry, composer, changed)
    } as (d, u, Composer, Int) -> Unit
    @JvmStatic
    val lambda5: (d, u, Composer, Int) -> Unit = g.a(-1305359057, false) { scope: d, entry: u, composer: Composer, changed: Int ->
        bannerContent(scope, entry, composer, changed)
    } as (d, u, Composer, Int) -> Unit
    @JvmStatic
    val lambda6: (d, u, Composer, Int) -> Unit = g.a(109685505, false) { scope: d, entry: u, composer: Composer, changed: Int ->
        footerContent(scope, entry, composer, changed)
    } as (d, u, Composer, Int) -> Unit
    /**
     * Unlike the others, this lambda takes no scope or entry arguments.
     */
    @JvmStatic
    val lambda7: (Composer, Int) -> Unit = g.a(1384737657, false) { composer: Composer, changed: Int -> PreviewContent(composer, changed) } as (Composer, Int) -> Unit

    // The last argument marks every optional parameter as taking its default.
    private fun toolbarContent(scope: d, entry: u, composer: Composer, changed: Int) {
        // 31 is 0b11111, one bit for each of the five null arguments.
        ScaffoldComposables.Screen(null, null, null, null, null, composer, 0, 31)
    }

    private fun listContent(scope: d, entry: u, composer: Composer, changed: Int) {
        // 3 is 0b11, covering both null arguments.
        AuditLogScreen.Screen(null, null, composer, 0, 3)
    }

    private fun formContent(scope: d, entry: u, composer: Composer, changed: Int) {
        // 7 is 0b111, covering the three null arguments.
        RolesScreenKt2.Screen(null, null, null, composer, 0, 7)
    }

    private fun dialogContent(scope: d, entry: u, composer: Composer, changed: Int) {
        // 15 is 0b1111, covering the four null arguments.
        CatalogScreenKt.Screen(null, null, null, null, composer, 0, 15)
    }

    private fun bannerContent(scope: d, entry: u, composer: Composer, changed: Int) {
        // 1 covers the single null argument.
        CategoryScreen.Screen(null, composer, 0, 1)
    }

    private fun footerContent(scope: d, entry: u, composer: Composer, changed: Int) {
        // 15 is 0b1111, covering the four null arguments.
        StockScreenKt.Screen(null, null, null, null, composer, 0, 15)
    }

    // Skips the body when the parameters did not change.
    private fun PreviewContent(composer: Composer, changed: Int) {
        // The body runs unless the low two bits of changed equal 0b10. The low bit is passed on as
        // the second argument.
        if (composer.shouldExecute(changed and 0b11 != 0b10, changed and 0b1)) CustomerScreenKt.Screen(null, null, null, composer, 0, 7) else composer.skipToGroupEnd()
    }
}
