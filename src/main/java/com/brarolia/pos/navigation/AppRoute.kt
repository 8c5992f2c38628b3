/*
 * Declares the app's screens as a closed set of argument-free routes, each a serializable
 * singleton, so a when over AppRoute can be checked for exhaustiveness.
 */
package com.brarolia.pos.navigation

import kotlinx.serialization.Serializable

// NavHost type-safe routes (kotlinx.serialization).
sealed interface AppRoute {
    /**
     * A data object has no fields, so navigating here passes no arguments, and its equality and
     * toString come from the object's name.
     */
    @Serializable data object Home : AppRoute
    @Serializable data object Login : AppRoute
    @Serializable data object Register : AppRoute
    @Serializable data object Pos : AppRoute
    @Serializable data object SalesHistory : AppRoute
    @Serializable data object Inventory : AppRoute
    @Serializable data object Purchases : AppRoute
    @Serializable data object Customers : AppRoute
    @Serializable data object UserList : AppRoute
    @Serializable data object CashRegisterClose : AppRoute
    @Serializable data object Promotions : AppRoute
    @Serializable data object StockAlerts : AppRoute
    @Serializable data object ProductList : AppRoute
    @Serializable data object CategoryList : AppRoute
    @Serializable data object Roles : AppRoute
    /**
     * None of these report routes carries parameters such as a date range, so any filter state
     * lives outside the route.
     */
    @Serializable data object Reports : AppRoute
    @Serializable data object AuditLog : AppRoute
    @Serializable data object InterfaceSettings : AppRoute
    @Serializable data object InventoryReports : AppRoute
    @Serializable data object SalesReports : AppRoute
    @Serializable data object PurchaseReports : AppRoute
    @Serializable data object OperationsReport : AppRoute
    @Serializable data object ReorderReport : AppRoute
    @Serializable data object AbcReport : AppRoute
    @Serializable data object AdjustmentReport : AppRoute
    @Serializable data object DeadStockReport : AppRoute
    @Serializable data object ProfitReport : AppRoute
    @Serializable data object PeriodComparisonReport : AppRoute
    @Serializable data object WholesaleRetailReport : AppRoute
    @Serializable data object SalesByUnitReport : AppRoute
    @Serializable data object CustomerReport : AppRoute
    @Serializable data object DiscountsReport : AppRoute
    @Serializable data object ReturnsReport : AppRoute
}
