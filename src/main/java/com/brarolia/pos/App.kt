/*
 * Builds the app's navigation shell in Compose. renderRoot collects session, permission and plan
 * flows into remembered flags and sends the user back to Login when the revoked or logged-out
 * flags change. It wraps a Scaffold in a modal drawer that can be used only while the current
 * route is neither Login nor Register. AppNavHost maps each AppRoute to its screen, starting at
 * Login, and wraps most screens in ShowGated with a Permission. It also passes report screens a
 * pro flag, which is true for any plan other than Plan.GRATUITO. After sign-in or sign-up,
 * resolveScreen picks the next route from the permissions held at that moment.
 */
package com.brarolia.pos

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.brarolia.pos.account.AccountSettingsScreen
import com.brarolia.pos.auth.model.LoginViewModel
import com.brarolia.pos.cart.PosSearchViewModel
import com.brarolia.pos.cart.SearchIntent
import com.brarolia.pos.core.theme.LocalCompactMode
import com.brarolia.pos.entitlements.ui.PreferencesController
import com.brarolia.pos.onboarding.ShowOnboarding
import com.brarolia.pos.printer.settings.PostSaleStep
import com.brarolia.pos.printer.settings.SalesHistoryScreen
import com.brarolia.pos.payment.ui.PosScreen
import com.brarolia.pos.cashbox.dialog.RegisterClaimHost
import com.brarolia.pos.cashclose.ui.CashCloseScreen
import com.brarolia.pos.promotion.ui.PromotionsScreen
import com.brarolia.pos.purchases.ui.PurchasesScreen
import com.brarolia.pos.reports2.AbcReportScreen
import com.brarolia.pos.reports2.AdjustmentReportScreen
import com.brarolia.pos.reports2.ComparisonScreen
import com.brarolia.pos.reports2.CustomerReportScreen
import com.brarolia.pos.reports2.DeadInventoryScreen
import com.brarolia.pos.reports2.DiscountContent
import com.brarolia.pos.reports2.OperationsReportScreen
import com.brarolia.pos.reports2.PurchaseReportsScreen
import com.brarolia.pos.reports2.ReorderReportScreen
import com.brarolia.pos.reports2.ReportScreen as ProfitReportScreen
import com.brarolia.pos.reports2.ReportsScreen as InventoryReportsScreen
import com.brarolia.pos.reports2.ReturnsReportScreen
import com.brarolia.pos.reports2.ReportsRoute
import com.brarolia.pos.reports2.ReportsScreen as SalesReportsScreen
import com.brarolia.pos.home.HomeActions
import com.brarolia.pos.home.HomeScreen
import com.brarolia.pos.shared.api.rbac.Permission
import com.brarolia.pos.reports2.UnitSalesScreen
import com.brarolia.pos.reports2.WholesaleReportScreen
import com.brarolia.pos.settings.InterfaceSettingsScreen
import com.brarolia.pos.settings.PosSettingsSection
import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.shared.api.entitlements.Plan
import com.brarolia.pos.stock.ui.StockAlertsScreen
import com.brarolia.pos.sync.SyncManager
import com.brarolia.pos.cashbox.dialog.LoginScreen
import com.brarolia.pos.cashbox.dialog.SignupScreen
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.core.session.PermsChangedSignal
import com.brarolia.pos.core.session.SessionRevokedBus
import com.brarolia.pos.core.theme.LocalDrawerEnabled
import com.brarolia.pos.core.theme.ModalDrawerScaffold
import com.brarolia.pos.core.windowsize.WindowSizeProvider
import com.brarolia.pos.navigation.AppRoute
import com.brarolia.pos.navigation.MenuButtons
import com.brarolia.pos.navigation.RouteNavigator
import com.brarolia.pos.navigation.ShowGated
import com.brarolia.pos.navigation.resolveScreen
import com.brarolia.pos.core.access2.currentPermissions
import com.brarolia.pos.core.access2.hasPermission
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** The program's root: the theme, the window-size classes and the navigation shell. */
@Composable
fun App() {
    ModalDrawerScaffold(drawerEnabled = true, content = ComposableSingletons.rootContent)
}

/** The menu entries, in the order the menu shows them. */
private val menuEntries: List<Pair<String, AppRoute>> = listOf(
    "Inicio" to AppRoute.Home,
    "Punto de venta (F1)" to AppRoute.Pos,
    "Historial de ventas" to AppRoute.SalesHistory,
    "Corte de caja (F4)" to AppRoute.CashRegisterClose,
    "Inventario" to AppRoute.Inventory,
    "Alertas de stock" to AppRoute.StockAlerts,
    "Productos" to AppRoute.ProductList,
    "Categorías" to AppRoute.CategoryList,
    "Compras" to AppRoute.Purchases,
    "Clientes" to AppRoute.Customers,
    "Promociones" to AppRoute.Promotions,
    "Reportes" to AppRoute.Reports,
    "Usuarios" to AppRoute.UserList,
    "Roles y permisos" to AppRoute.Roles,
    "Bitácora" to AppRoute.AuditLog,
    "Preferencias" to AppRoute.InterfaceSettings,
)

/** The navigation shell: the menu drawer once signed in, and the NavHost over every [AppRoute]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun renderRoot() {
    // This one controller is shared by the drawer items, the session effects and AppNavHost, so
    // its back stack also decides signedIn below.
    val navController = rememberNavController()
    // Taken from Koin; its eventFlow drives the session flags, and revocation and
    // permission-change events are forwarded to it below.
    val loginViewModel: LoginViewModel = koinInject()
    val sessionBus: SessionRevokedBus = koinInject()
    val permsSignal: PermsChangedSignal = koinInject()
    val licenseProvider: LicenseProvider = koinInject()

    // Session notices: each raises one flag; the flags drive the navigation back to Login.
    val freeDeviceNotice = remember { mutableStateOf(false) }
    // The flags are held in remember, so they survive recomposition and are lost only when
    // renderRoot leaves composition.
    val revoked = remember { mutableStateOf(false) }
    val loggedOut = remember { mutableStateOf(false) }
    // The key is Unit and never changes, so each of these collectors runs for as long as
    // renderRoot stays composed. SyncStateCollector is handed all three flags at once.
    LaunchedEffect(Unit) { loginViewModel.eventFlow.collect(SyncStateCollector(freeDeviceNotice, revoked, loggedOut)) }
    // Revocation events reach the screen only by way of EventForwarder, which is given
    // loginViewModel and none of the flags.
    LaunchedEffect(Unit) { sessionBus.revokedEvents.collect(EventForwarder(loginViewModel)) }
    // Permission-change events follow the same route through UnitEventForwarder, again given only
    // loginViewModel.
    LaunchedEffect(Unit) { permsSignal.permsEvents.collect(UnitEventForwarder(loginViewModel)) }
    // observePlan is collected twice, here by PlanNameLogger and below by FeatureSyncCollector,
    // and each collection runs in its own coroutine.
    LaunchedEffect(Unit) { licenseProvider.observePlan().collect(PlanNameLogger) }
    val syncManager: SyncManager = koinInject()
    // This second, independent collection of the same plan flow gives FeatureSyncCollector both
    // licenseProvider and syncManager.
    LaunchedEffect(Unit) { licenseProvider.observePlan().collect(FeatureSyncCollector(licenseProvider, syncManager)) }
    // This effect is keyed on revoked.value, so it runs at first composition and again each time
    // the flag's value changes, in either direction. ClearFlagSuspendLambda gets both the
    // controller and the flag.
    LaunchedEffect(revoked.value) { ClearFlagSuspendLambda(navController, revoked).invokeSuspend() }
    // Logout uses the same pattern: the effect runs at first composition and whenever
    // loggedOut.value changes.
    LaunchedEffect(loggedOut.value) { ResetFlagSuspendLambda(navController, loggedOut).invokeSuspend() }
    // The dialog shows while the flag is true. Dismissing it or tapping the button sets the flag
    // back to false, which removes the dialog on the next recomposition.
    if (freeDeviceNotice.value) {
        AlertDialog(
            onDismissRequest = { freeDeviceNotice.value = false },
            confirmButton = { TextButton(onClick = { freeDeviceNotice.value = false }) { Text("Entendido") } },
            text = { Text("El Plan Gratuito trabaja en un solo equipo. Para usar más equipos, cambia de plan en Configuración > Plan y licencia.") },
        )
    }

    // Observed as State, so every navigation recomposes this function and updates signedIn, the
    // drawer selection and the top bar.
    val backStack by navController.currentBackStackEntryAsState()
    // A route ending in the simple class name of AppRoute.Login or AppRoute.Register counts as
    // signed out, and so does a null entry when nothing is on the stack yet. For example, a route
    // ending in Pos gives true.
    val signedIn = backStack?.destination?.route?.let { route ->
        !route.endsWith(AppRoute.Login::class.simpleName!!) && !route.endsWith(AppRoute.Register::class.simpleName!!)
    } ?: false
    // The drawer starts closed. It is opened from the top-bar icon and closed whenever a menu item
    // is clicked.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Opening and closing the drawer are suspend calls, so click handlers launch them in this
    // composition-bound scope.
    val scope = rememberCoroutineScope()

    // collectAsState recomposes when preferences change, and compactMode is then handed down as
    // LocalCompactMode.
    val preferences by koinInject<PreferencesController>().state.collectAsState()
    // ShowOnboarding is composed only while signedIn is true, so it leaves composition on Login
    // and Register.
    if (signedIn) ShowOnboarding()

    WindowSizeProvider {
      CompositionLocalProvider(LocalCompactMode provides preferences.compactMode) {
        // Gestures need both signedIn and LocalDrawerEnabled, so a swipe cannot open the menu from
        // Login or Register.
        ModalNavigationDrawer(
            drawerState = drawerState,
            gesturesEnabled = signedIn && LocalDrawerEnabled.current,
            drawerContent = {
                ModalDrawerSheet {
                    Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
                        // An entry is highlighted when the current route ends with that route's
                        // simple class name, the same suffix test used for signedIn.
                        // launchSingleTop stops a second tap on the current entry from stacking a
                        // duplicate destination.
                        menuEntries.forEach { (label, route) ->
                            NavigationDrawerItem(
                                label = { Text(label) },
                                selected = backStack?.destination?.route?.endsWith(route::class.simpleName!!) == true,
                                onClick = {
                                    scope.launch { drawerState.close() }
                                    navController.navigate(route) { launchSingleTop = true }
                                },
                            )
                        }
                    }
                }
            },
        ) {
            // The Scaffold's padding is passed to the NavHost, so screens sit below the top bar
            // whenever it is shown.
            Scaffold(
                topBar = {
                    if (signedIn) {
                        // The top bar exists only while signed in, and with it the menu button
                        // that opens the drawer.
                        TopAppBar(
                            title = { Text("ENARO POS") },
                            navigationIcon = {
                                IconButton(onClick = { scope.launch { drawerState.open() } }, content = MenuButtons.content)
                            },
                        )
                    }
                },
            ) { padding ->
                AppNavHost(navController, Modifier.fillMaxSize().padding(padding))
            }
        }
      }
    }
}

/**
 * Hosts every AppRoute destination. permissions and plan are read on each recomposition and
 * captured by the route lambdas below.
 */
@Composable
private fun AppNavHost(navController: NavHostController, modifier: Modifier) {
    // Read when sign-in completes, not when the lambdas were made.
    val permissions by rememberUpdatedState(currentPermissions())
    val licenseProvider: LicenseProvider = koinInject()
    // collectAsState recomposes AppNavHost on each plan emission, which recomputes pro and the
    // feature checks passed to the report screens.
    val plan by licenseProvider.observePlan().collectAsState()
    // Any plan other than Plan.GRATUITO counts as pro. Report screens receive it under different
    // parameter names: hasAccess, enabled, isUnlocked, canAccess, showRetry and compact.
    val pro = plan != Plan.GRATUITO
    // Login is the start destination, so signedIn in renderRoot stays false until one of the
    // callbacks below navigates away.
    NavHost(navController, startDestination = AppRoute.Login, modifier = modifier) {
        composable<AppRoute.Login> {
            // On success, resolveScreen picks the first destination from the permissions current
            // at that moment, and RouteNavigator performs the navigation. The landing screen
            // therefore depends on what the user may see.
            LoginScreen(
                onSuccess = { RouteNavigator.navigate(navController, resolveScreen(permissions)) },
                onRegister = { navController.navigate(AppRoute.Register) },
            )
        }
        composable<AppRoute.Register> {
            // Signup finishes the same way as login. Its back action pops the stack, which returns
            // to Login, the only route here that navigates to Register.
            SignupScreen(
                onDone = { RouteNavigator.navigate(navController, resolveScreen(permissions)) },
                onBack = { navController.popBackStack() },
            )
        }
        composable<AppRoute.Home> {
            // Home has no permission check of its own, but several targets it opens are gated.
            // Unlocking profit leads to InterfaceSettings.
            HomeScreen(
                HomeActions(
                    onOpenSalesHistory = { navController.navigate(AppRoute.SalesHistory) },
                    onOpenSalesReports = { navController.navigate(AppRoute.SalesReports) },
                    onOpenReports = { navController.navigate(AppRoute.Reports) },
                    onOpenProfitReport = { navController.navigate(AppRoute.ProfitReport) },
                    onOpenStockAlerts = { navController.navigate(AppRoute.StockAlerts) },
                    onOpenCashClose = { navController.navigate(AppRoute.CashRegisterClose) },
                    onUnlockProfit = { navController.navigate(AppRoute.InterfaceSettings) },
                ),
            )
        }
        composable<AppRoute.Reports> {
          // The reports hub needs REPORTS_READ. Each sub-report route below checks the same
          // permission again, so a report opened directly is still gated.
          ShowGated(Permission.REPORTS_READ) {
            // Visibility comes from three different sources: pro for the paid reports, the
            // PROFIT_REPORT feature for profit, and the CUSTOMERS_READ permission for the customer
            // report.
            ReportsRoute(
                onSales = { navController.navigate(AppRoute.SalesReports) },
                onInventory = { navController.navigate(AppRoute.InventoryReports) },
                onPurchases = { navController.navigate(AppRoute.PurchaseReports) },
                onHistory = { navController.navigate(AppRoute.OperationsReport) },
                onProfit = { navController.navigate(AppRoute.ProfitReport) },
                onAdjustments = { navController.navigate(AppRoute.AdjustmentReport) },
                onDead = { navController.navigate(AppRoute.DeadStockReport) },
                onAbc = { navController.navigate(AppRoute.AbcReport) },
                onSuggestion = { navController.navigate(AppRoute.ReorderReport) },
                onCustomers = { navController.navigate(AppRoute.CustomerReport) },
                onReturns = { navController.navigate(AppRoute.ReturnsReport) },
                onDiscounts = { navController.navigate(AppRoute.DiscountsReport) },
                onCompare = { navController.navigate(AppRoute.PeriodComparisonReport) },
                onWholesale = { navController.navigate(AppRoute.WholesaleRetailReport) },
                onUnit = { navController.navigate(AppRoute.SalesByUnitReport) },
                isProEnabled = pro,
                showProfit = licenseProvider.hasFeature(Feature.PROFIT_REPORT),
                showCustomers = hasPermission(permissions, Permission.CUSTOMERS_READ),
            )
          }
        }
        composable<AppRoute.SalesReports> { ShowGated(Permission.REPORTS_READ) { SalesReportsScreen(compact = pro) } }
        composable<AppRoute.Pos> {
            // Holds the last confirmed sale as saleId to folio, with null meaning no post-sale
            // step is shown. PostSaleStep receives the MutableState itself, not just its value.
            val confirmed = remember { mutableStateOf<Pair<String, String>?>(null) }
            // One search view model instance is shared by PosScreen and the continue action, so
            // RequestFocus reaches the same search the screen uses.
            val search = koinInject<PosSearchViewModel>()
            // Inside the Box, PosScreen fills the space, PostSaleStep is aligned to the bottom
            // center over it, and RegisterClaimHost is composed last.
            ShowGated(Permission.SALES_CREATE) { Box(Modifier.fillMaxSize()) {
                PosScreen(
                    onCloseShift = { navController.navigate(AppRoute.CashRegisterClose) },
                    onExit = { navController.navigate(AppRoute.Home) },
                    onSaleConfirmed = { saleId, folio -> confirmed.value = saleId to folio },
                    searchViewModel = search,
                )
                PostSaleStep(confirmed, Modifier.align(Alignment.BottomCenter), onContinue = { search.dispatch(SearchIntent.RequestFocus) })
                // Its exit, like PosScreen's, navigates to Home instead of popping the stack.
                RegisterClaimHost(onExit = { navController.navigate(AppRoute.Home) })
            } }
        }
        // This route is reached from the menu, Home and PosScreen; onBack pops back to whichever
        // of those opened it.
        composable<AppRoute.CashRegisterClose> { ShowGated(Permission.CASH_READ) { CashCloseScreen(onBack = { navController.popBackStack() }) } }
        // These screens come from ComposableLambdas, which receive the current receiver and the
        // back-stack entry.
        composable<AppRoute.UserList> { ShowGated(Permission.USERS_READ) { ComposableLambdas.userListScreen(this, it) } }
        // The audit log and roles share USERS_READ with the user list.
        composable<AppRoute.AuditLog> { ShowGated(Permission.USERS_READ) { ComposableLambdas.auditLogScreen(this, it) } }
        composable<AppRoute.Roles> { ShowGated(Permission.USERS_READ) { ComposableLambdas.rolesScreen(this, it) } }
        composable<AppRoute.ProductList> { ShowGated(Permission.CATALOG_READ) { ComposableLambdas.productListScreen(this, it) } }
        composable<AppRoute.CategoryList> { ShowGated(Permission.CATALOG_READ) { ComposableLambdas.categoryListScreen(this, it) } }
        composable<AppRoute.Inventory> { ShowGated(Permission.INVENTORY_READ) { ComposableLambdas.inventoryScreen(this, it) } }
        // Customers passes a prebuilt lambda as content instead of a trailing block.
        composable<AppRoute.Customers> { ShowGated(Permission.CUSTOMERS_READ, content = ComposableLambdas.customerScreen) }
        composable<AppRoute.Purchases> { ShowGated(Permission.PURCHASES_READ) { PurchasesScreen() } }
        composable<AppRoute.SalesHistory> { ShowGated(Permission.SALES_READ) { SalesHistoryScreen(onNavigateBack = { navController.popBackStack() }) } }
        // Back from stock alerts navigates forward to Inventory instead of popping, so it adds an
        // entry even when alerts were opened from Home.
        composable<AppRoute.StockAlerts> { ShowGated(Permission.INVENTORY_READ) { StockAlertsScreen(onBackClick = { navController.navigate(AppRoute.Inventory) }) } }
        // Promotions, like Home and InterfaceSettings, is shown without a ShowGated check.
        composable<AppRoute.Promotions> { PromotionsScreen() }
        composable<AppRoute.InventoryReports> { ShowGated(Permission.REPORTS_READ) { InventoryReportsScreen(hasAccess = pro) } }
        composable<AppRoute.DeadStockReport> { ShowGated(Permission.REPORTS_READ) { DeadInventoryScreen(showRetry = pro) } }
        // Profit uses the PROFIT_REPORT feature rather than the pro flag, so its access can differ
        // from the other reports.
        composable<AppRoute.ProfitReport> { ShowGated(Permission.REPORTS_READ) { ProfitReportScreen(hasAccess = licenseProvider.hasFeature(Feature.PROFIT_REPORT)) } }
        composable<AppRoute.PeriodComparisonReport> { ShowGated(Permission.REPORTS_READ) { ComparisonScreen(enabled = pro) } }
        composable<AppRoute.SalesByUnitReport> { ShowGated(Permission.REPORTS_READ) { UnitSalesScreen(isUnlocked = pro) } }
        composable<AppRoute.DiscountsReport> { ShowGated(Permission.REPORTS_READ) { DiscountContent(canAccess = pro) } }
        composable<AppRoute.ReturnsReport> { ShowGated(Permission.REPORTS_READ) { ReturnsReportScreen(enabled = pro) } }
        composable<AppRoute.PurchaseReports> { ShowGated(Permission.REPORTS_READ) { PurchaseReportsScreen(enabled = pro) } }
        composable<AppRoute.OperationsReport> { ShowGated(Permission.REPORTS_READ) { OperationsReportScreen(enabled = pro) } }
        composable<AppRoute.ReorderReport> { ShowGated(Permission.REPORTS_READ) { ReorderReportScreen(enabled = pro) } }
        composable<AppRoute.AbcReport> { ShowGated(Permission.REPORTS_READ) { AbcReportScreen(enabled = pro) } }
        composable<AppRoute.AdjustmentReport> { ShowGated(Permission.REPORTS_READ) { AdjustmentReportScreen(enabled = pro) } }
        composable<AppRoute.WholesaleRetailReport> { ShowGated(Permission.REPORTS_READ) { WholesaleReportScreen(enabled = pro) } }
        composable<AppRoute.CustomerReport> { ShowGated(Permission.REPORTS_READ) { CustomerReportScreen(enabled = pro) } }
        // The settings page stacks three sections, and the account section takes the remaining
        // height through weight(1f).
        composable<AppRoute.InterfaceSettings> {
            Column(Modifier.fillMaxSize()) {
                InterfaceSettingsScreen()
                PosSettingsSection(Modifier.padding(horizontal = 16.dp))
                Box(Modifier.weight(1f)) {
                    // Logging out navigates to Login through RouteNavigator, which makes signedIn
                    // false and so hides the drawer and the top bar.
                    AccountSettingsScreen(onLoggedOut = { RouteNavigator.navigate(navController, AppRoute.Login) })
                }
            }
        }
    }
}

/**
 * These helpers read or write a MutableState's value directly. readFlag and readFlagOn are
 * identical, and enableFlag and disableFlag both store the value passed in, so disableFlag(flag,
 * true) sets true.
 */
internal fun readFlag(flag: MutableState<Boolean>): Boolean = flag.value
internal fun readFlagOn(flag: MutableState<Boolean>): Boolean = flag.value
internal fun assignFlag(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun enableFlag(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun disableFlag(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
/**
 * The Int and Long variants use the same direct access.
 */
internal fun readIntValue(state: MutableState<Int>): Int = state.value
internal fun assignIntValue(state: MutableState<Int>, value: Int) { state.value = value }
internal fun assignLongValue(state: MutableState<Long>, value: Long) { state.value = value }
