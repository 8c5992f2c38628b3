/*
 * Declares the Koin modules that build the application's object graph. Each single is built once,
 * on first request, and then shared, while each factory builds a new instance on every request.
 * Arguments written as get() are resolved by type when the definition is built, so every module a
 * definition draws on must be loaded by then, whatever the order of declaration. Two named values
 * are widely shared, the "appScope" coroutine scope and the "baseUrl" string, and consumers must
 * ask for them by name. Several lambdas passed to constructors call get() or read state only when
 * invoked, so what they reach is created or read later, not at construction.
 */
package com.brarolia.pos.di

import com.brarolia.pos.abc.AbcAnalysisViewModel
import com.brarolia.pos.abc.ComparisonReportPresenter
import com.brarolia.pos.abc.CostViewModel
import com.brarolia.pos.abc.CustomerReportViewModel
import com.brarolia.pos.abc.DeadStockViewModel
import com.brarolia.pos.abc.DiscountReportViewModel
import com.brarolia.pos.abc.HistoryExportPresenter
import com.brarolia.pos.abc.InventoryAdjustmentViewModel
import com.brarolia.pos.abc.InventoryReportViewModel
import com.brarolia.pos.abc.PurchasesViewModel
import com.brarolia.pos.abc.ReorderViewModel
import com.brarolia.pos.abc.ReportViewModel
import com.brarolia.pos.abc.ReturnsReportViewModel
import com.brarolia.pos.abc.UnitSalesViewModel
import com.brarolia.pos.abc.WholesaleReportViewModel
import com.brarolia.pos.auth.model.AuthState
import com.brarolia.pos.cart.CartViewModel
import com.brarolia.pos.cart.CashShiftViewModel
import com.brarolia.pos.cart.CheckoutViewModel
import com.brarolia.pos.cart.PosSearchViewModel
import com.brarolia.pos.core.db.TransactionRunner
import com.brarolia.pos.core.link.TeamName
import com.brarolia.pos.core.report.MetaProvider
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.customer.CustomerRepository
import com.brarolia.pos.customer.DbCustomerRepository
import com.brarolia.pos.customer.model.CustomerViewModel
import com.brarolia.pos.customer.model.RecentItemRanker
import com.brarolia.pos.home.data.HomeDataSource
import com.brarolia.pos.home.data.SalesDashboardService
import com.brarolia.pos.inventory.InventoryApi
import com.brarolia.pos.inventory.InventoryLotLedger
import com.brarolia.pos.inventory.InventoryRepository
import com.brarolia.pos.inventory2.BasketController
import com.brarolia.pos.inventory2.StockAlertViewModel
import com.brarolia.pos.postsale.PrintPreviewViewModel
import com.brarolia.pos.printer.service.PrinterService
import com.brarolia.pos.printer.service.TicketApiClient
import com.brarolia.pos.printer.service.TicketRepository
import com.brarolia.pos.printer.service.TicketShareService
import com.brarolia.pos.printer.settings.HistoryViewModel
import com.brarolia.pos.promotion.PromotionService
import com.brarolia.pos.promotion.PromotionServiceImpl
import com.brarolia.pos.promotion.editor.PromotionStore
import com.brarolia.pos.reports.AbcReportRepository
import com.brarolia.pos.reports.AbcReportSource
import com.brarolia.pos.reports.AdjustmentReportRepository
import com.brarolia.pos.reports.CashCloseEmailClient
import com.brarolia.pos.reports.CloseEmailSender
import com.brarolia.pos.reports.CustomerReportSource
import com.brarolia.pos.reports.CustomerStoreImpl
import com.brarolia.pos.reports.DashboardStatsRepository
import com.brarolia.pos.reports.DatabaseCustomerReportSource
import com.brarolia.pos.reports.DeadStockReportRepository
import com.brarolia.pos.reports.DiscountReportRepository
import com.brarolia.pos.reports.DiscountReportSource
import com.brarolia.pos.reports.InventoryReportRepository
import com.brarolia.pos.reports.InventoryReportSource
import com.brarolia.pos.reports.OperationsKpiSource
import com.brarolia.pos.reports.OperationsReportRepository
import com.brarolia.pos.reports.OperationsReportSource
import com.brarolia.pos.reports.PaymentSummarySource
import com.brarolia.pos.reports.PeriodComparisonRepository
import com.brarolia.pos.reports.ProfitReportRepository
import com.brarolia.pos.reports.ProfitReportSource
import com.brarolia.pos.reports.PurchaseReportRepository
import com.brarolia.pos.reports.PurchaseReportSource
import com.brarolia.pos.reports.ReceiptHeaderLoader
import com.brarolia.pos.reports.ReorderQueries
import com.brarolia.pos.reports.ReportLoader
import com.brarolia.pos.reports.ReturnsReportRepository
import com.brarolia.pos.reports.ReturnsReportSource
import com.brarolia.pos.reports.SalesByUnitRepository
import com.brarolia.pos.reports.SalesByUnitSource
import com.brarolia.pos.reports.SalesReportRepository
import com.brarolia.pos.reports.SalesReportService
import com.brarolia.pos.reports.WholesaleReportRepository
import com.brarolia.pos.reports.WholesaleReportService
import com.brarolia.pos.reports.WholesaleReportSource
import com.brarolia.pos.sync.CajaShiftRepository
import com.brarolia.pos.sync.CartRepository
import com.brarolia.pos.sync.CartService
import com.brarolia.pos.sync.CashCloseRepository
import com.brarolia.pos.sync.DailyClosePreferences
import com.brarolia.pos.sync.DocumentNumberGenerator
import com.brarolia.pos.sync.ParallelSalesSettings
import com.brarolia.pos.sync.ProductSearchRepository
import com.brarolia.pos.sync.QuickSaleRepository
import com.brarolia.pos.sync.SaleRepository
import com.brarolia.pos.sync.SqlCajaShiftRepository
import com.brarolia.pos.sync.SqlCartRepository
import com.brarolia.pos.sync.SqlCashRegisterCloseRepository
import com.brarolia.pos.sync.SqlSaleRepository
import com.brarolia.pos.sync2.DayManifestBuilder
import com.brarolia.pos.sync2.DaySealApi
import com.brarolia.pos.sync2.DaySealSyncer
import com.brarolia.pos.audit.presentation.AuditViewModel
import com.brarolia.pos.audit.presentation.UsersViewModel
import com.brarolia.pos.auth.api.AuthRepository
import com.brarolia.pos.auth.api.AuthService
import com.brarolia.pos.auth.model.LoginFormValidator
import com.brarolia.pos.auth.model.LoginViewModel
import com.brarolia.pos.auth.model.PasswordStrengthChecker
import com.brarolia.pos.auth.model.RegisterFormValidator
import com.brarolia.pos.cart.ClaimController
import com.brarolia.pos.core.password.EmailValidator
import com.brarolia.pos.core.password.PasswordPolicy
import com.brarolia.pos.entitlements.ui.PlanViewModel
import com.brarolia.pos.entitlements.ui.UnlinkViewModel
import com.brarolia.pos.remote.api.AuditLogApi
import com.brarolia.pos.remote.api.AuditLogClient
import com.brarolia.pos.remote.api.UserApi
import com.brarolia.pos.remote.api.UserApiClient
import com.brarolia.pos.role.repository.RoleApiClient
import com.brarolia.pos.role.repository.RoleRepository
import com.brarolia.pos.role.state.RoleViewModel
import com.brarolia.pos.sync.CajaSessionClaimer
import com.brarolia.pos.sync.HttpCajaSessionClaimer
import com.brarolia.pos.catalog.cache.CatalogApi
import com.brarolia.pos.catalog.cache.CatalogRepository
import com.brarolia.pos.catalog.cache.CustomBaseUnitRepository
import com.brarolia.pos.catalog.cache.CustomUnitRepository
import com.brarolia.pos.category.CategoryViewModel
import com.brarolia.pos.category.PriceTierRepository
import com.brarolia.pos.category.PriceTierRepositoryImpl
import com.brarolia.pos.category.ProductCatalogViewModel
import com.brarolia.pos.core.logging.SyncTelemetry
import com.brarolia.pos.data.sync.SyncIndicatorViewModel
import com.brarolia.pos.entitlements.ui.PreferencesController
import com.brarolia.pos.purchase.data.PurchaseRepository
import com.brarolia.pos.purchase.data.PurchaseService
import com.brarolia.pos.purchase.data.SupplierRepository
import com.brarolia.pos.purchase.data.SupplierRepositoryImpl
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel
import com.brarolia.pos.settings.DbPreferences
import com.brarolia.pos.settings.Preferences
import com.brarolia.pos.sync.OutboxRepository
import com.brarolia.pos.sync.SqlOutboxRepository
import com.brarolia.pos.sync.SyncManager
import com.brarolia.pos.sync2.CachedUserCache
import com.brarolia.pos.sync2.CajaShiftCache
import com.brarolia.pos.sync2.CashRegisterCloseCache
import com.brarolia.pos.sync2.CatalogSync
import com.brarolia.pos.sync2.CloudSyncManager
import com.brarolia.pos.sync2.CustomerCache
import com.brarolia.pos.sync2.DataFreshnessSource
import com.brarolia.pos.sync2.DaySealWriter
import com.brarolia.pos.sync2.HttpDataFreshnessSource
import com.brarolia.pos.sync2.InventoryLotSync
import com.brarolia.pos.sync2.InventoryMovementSync
import com.brarolia.pos.sync2.ProductActiveLotCache
import com.brarolia.pos.sync2.PromotionSync
import com.brarolia.pos.sync2.PurchaseUpserter
import com.brarolia.pos.sync2.SaleReturnWriter
import com.brarolia.pos.sync2.SaleUpserter
import com.brarolia.pos.inventory.StockLevelSyncer
import com.brarolia.pos.sync2.SupplierWriter
import com.brarolia.pos.sync2.SyncHelper
import com.brarolia.pos.sync2.SyncScheduler
import com.brarolia.pos.sync2.SyncWorker
import io.ktor.client.HttpClient
import com.brarolia.pos.core.binding.DeviceCode
import com.brarolia.pos.core.binding.DeviceInstallationId
import com.brarolia.pos.core.binding.LocalDataWiper
import com.brarolia.pos.core.binding.TenantBinding
import com.brarolia.pos.core.db.DriverProvider
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.license.LicenseCache
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.core.license.LicenseRefresher
import com.brarolia.pos.core.license.LicenseVerifier
import com.brarolia.pos.core.license.PlanUsageLoader
import com.brarolia.pos.core.license.SeenTimeGuard
import com.brarolia.pos.core.session.ApiConfig
import com.brarolia.pos.core.session.AuthSession
import com.brarolia.pos.core.session.CajaTenureSignal
import com.brarolia.pos.core.session.HttpClientFactory
import com.brarolia.pos.core.session.PermsChangedSignal
import com.brarolia.pos.core.session.SessionRevokedBus
import com.brarolia.pos.core.session.UpdateSignals
import com.brarolia.pos.db.EnaroDb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The Koin modules that [AppStartup.allModules] lists. Each holds the definitions its name implies;
 * CoreModule.appModule holds the database driver, connectivity, printing, logo, logger and updates.
 */

/** The application-wide scope that outlives every screen. */
val coroutineModule: Module = module {
    // SupervisorJob keeps one failed child from cancelling its siblings or the scope itself. The
    // ExceptionLoggingHandler from loggingModule receives uncaught exceptions from launched
    // coroutines. The scope is registered only under the name appScope, so a plain
    // get<CoroutineScope>() does not find it.
    single<CoroutineScope>(named("appScope")) { CoroutineScope(SupervisorJob() + Dispatchers.Default + get<ExceptionLoggingHandler>()) }
}

/** The local database and what is stored in it about this installation and its preferences. */
val storageModule: Module = module {
    // Creates one database object for the whole process, opened on the driver that DriverProvider
    // supplies; every get<EnaroDb>() below receives this instance.
    single { EnaroDb(get<DriverProvider>().getDriver()) }
    single { DeviceInstallationId(get()) }
    single { DeviceCode(get()) }
    single<Preferences> { DbPreferences(get()) }
    single { PreferencesController(get()) }
    single { DocumentNumberGenerator(get()) }
    single { InventoryLotLedger(get()) }
    // bind makes the same instance answer requests for InventoryApi as well as for
    // InventoryRepository.
    single { InventoryRepository(get(), get(), get()) } bind InventoryApi::class
    // The one TicketRepository also serves requests for PrinterService.
    single { TicketRepository(get()) } bind PrinterService::class
}

/** The backend address, JSON, the authenticated HTTP client and the clients built on it. */
val networkModule: Module = module {
    // The address is read once, when first requested, and singletons already built keep the
    // address they were given.
    single(named("baseUrl")) { ApiConfig.getBaseUrl() }
    // ignoreUnknownKeys skips JSON fields that have no matching property. coerceInputValues turns
    // null or unknown enum values for non-null properties into their defaults. encodeDefaults
    // writes properties that still hold their default value.
    single { Json { ignoreUnknownKeys = true; coerceInputValues = true; encodeDefaults = true } }
    single {
        // ValidateCredentialLambda is built with this Koin scope, and refreshAction calls it only
        // when the client invokes that action, not at construction.
        val refresh = ValidateCredentialLambda(this)
        HttpClientFactory.createHttpClient(
            authSession = get(),
            deviceId = get(),
            sessionBus = get(),
            permsSignal = get(),
            tenureSignal = get(),
            updateSignals = get(),
            refreshAction = { refresh() },
            errorReporter = get(),
        )
    }
    // Each API client reaches the backend through the shared base URL and is exposed under its
    // interface, which is the type callers should request.
    single { UserApiClient(get(), get(), get(named("baseUrl"))) } bind UserApi::class
    single { AuditLogClient(get(), get(), get(named("baseUrl"))) } bind AuditLogApi::class
    single { RoleApiClient(get(), get(), get(named("baseUrl"))) } bind RoleRepository::class
    single { TicketApiClient(get(), get(), get(named("baseUrl"))) } bind TicketShareService::class
}

/** Signature checks. */
val cryptoModule: Module = module {
    single { LicenseVerifier() }
}

/** The signed-in session, sign-in itself, and the signals the HTTP client raises about it. */
val sessionModule: Module = module {
    // These are single instances, so the HTTP client that raises these signals and the code that
    // listens to them share the same objects.
    single { AuthSession() }
    single { SessionRevokedBus() }
    single { PermsChangedSignal() }
    single { CajaTenureSignal() }
    single { UpdateSignals() }
    // The device name is read from TeamName once, when AuthRepository is first built.
    single { AuthRepository(get(), get(), get(), get(), get(), get(named("baseUrl")), get(), get(), deviceIdProvider = get(), deviceName = TeamName.fromSource().value) } bind AuthService::class
    // Validators are factories, so each request gets a new instance.
    factory { EmailValidator() }
    factory { PasswordPolicy() }
    // Registers the PasswordStrengthChecker object itself rather than building an instance.
    single { PasswordStrengthChecker }
    factory { RegisterFormValidator(get(), get()) }
    factory { LoginFormValidator(get()) }
    // A single, so the login state outlives screens; PromotionStore in cacheModule reads its
    // stateFlow to get the current user id.
    single { LoginViewModel(get(), get(), get(), get(), get(named("appScope")), identityTracker = get()) }
}

/** Plan usage against the plan's limits, and purchasing, which the plan gates. */
val billingModule: Module = module {
    single { PlanUsageLoader(get(), get()) }
    single { SupplierRepositoryImpl(get()) } bind SupplierRepository::class
    single { PurchaseService(get(), get(), get()) } bind PurchaseRepository::class
    factory { PurchaseViewModel(get(), get(), get(), get(), get(named("appScope"))) }
}

/** Register tenure and, once CLOUD_SYNC is granted, the sync engine. */
val syncModule: Module = module {
    single<CajaSessionClaimer> { HttpCajaSessionClaimer(get(), get(named("baseUrl"))) }
    single { ClaimController(get(), get(named("appScope"))) }
    single<OutboxRepository> { SqlOutboxRepository(get()) }
    // The tenant id lambda calls SyncHelper.getTenantId on each use, so SyncManager sees the
    // current tenant rather than the one at construction. SyncTelemetry is built inline and is not
    // registered, so only this SyncManager holds it.
    single {
        val db = get<EnaroDb>()
        SyncManager(get(), get(), get(), get(named("baseUrl")), get(named("appScope")), { SyncHelper.getTenantId(db) }, errorReporter = get(), syncMetrics = SyncTelemetry(get()))
    }
    // Registered only as SyncWorker, so get<CloudSyncManager>() finds nothing. Its helpers are
    // built inline on the same database, HTTP client and base URL, and belong to this instance
    // alone.
    single<SyncWorker> {
        val db = get<EnaroDb>()
        val http = get<HttpClient>()
        val url = get<String>(named("baseUrl"))
        CloudSyncManager(
            db, http, url, get(), get(), {}, StockLevelSyncer(db, http, url), CatalogSync(db, http, url), SaleUpserter(db), SaleReturnWriter(db),
            CachedUserCache(db), CustomerCache(db), SupplierWriter(db), InventoryMovementSync(db), CashRegisterCloseCache(db), PurchaseUpserter(db),
            InventoryLotSync(db), DaySealWriter(db), CajaShiftCache(db), PromotionSync(db), ProductActiveLotCache(db),
        )
    }
    single<DataFreshnessSource> { HttpDataFreshnessSource(get(), get(named("baseUrl")), get(), get()) }
    // Resolving SyncScheduler first builds SyncManager, because its syncRequests is read at
    // construction.
    single { SyncScheduler(get(), get(), get(), get(), get(named("appScope")), get<SyncManager>().syncRequests, get()) }
    factory { SyncIndicatorViewModel(get(), get(), get(), get(), get(), get(), get(named("appScope"))) }
    single { SqlCashRegisterCloseRepository(get()) } bind CashCloseRepository::class
    single { SqlCajaShiftRepository(get()) } bind CajaShiftRepository::class
    single { DayManifestBuilder(get()) }
    // backupAction resolves SyncManager when it runs rather than when DaySealSyncer is built.
    single<DaySealApi> { DaySealSyncer(get(), get(), get(named("baseUrl")), get(), get(), backupAction = { get<SyncManager>().processPending() }) }
    // The fully qualified name separates this cart CashCloseViewModel from the abc one that
    // reportModule registers.
    factory { com.brarolia.pos.cart.CashCloseViewModel(get(), get(), get(), get(), get(named("appScope"))) }
}

/** The point of sale: search, the cart, checkout, the cash shift, tickets and the sales history. */
val paymentModule: Module = module {
    single { TransactionRunner(get()) }
    // The cart repository is given PromotionService, resolved by type from PromotionServiceImpl in
    // cacheModule, and a lambda that always returns true.
    single<CartRepository> { SqlCartRepository(get(), get<PromotionService>(), { true }) }
    single { CartService(get(), get()) }
    single { ProductSearchRepository(get()) }
    single { QuickSaleRepository(get()) }
    single<SaleRepository> { SqlSaleRepository(get()) }
    single { ParallelSalesSettings(get()) }
    single { DailyClosePreferences(get()) }
    factory { PosSearchViewModel(get(), get(named("appScope"))) }
    // ParallelSalesSettings::isEnabled is bound to the single settings instance, so the view model
    // reads the current setting on every call.
    factory { CartViewModel(get(), get(named("appScope")), get<PriceTierRepository>(), get<ParallelSalesSettings>()::isEnabled) }
    factory { CashShiftViewModel(get(), get<DailyClosePreferences>(), get(named("appScope"))) }
    // A parameterized factory: callers must pass tenantId, userId and registerId through
    // parametersOf in that order. All three are strings taken by position, so swapping two of them
    // still compiles and runs with the wrong values.
    factory { (tenantId: String, userId: String, registerId: String) ->
        CheckoutViewModel(get(named("appScope")), get(), get(), get(), get(), get(), get(), get(), tenantId, userId, registerId, get(), get(), get<PriceTierRepository>())
    }
    // Unlike the other view models here, PrintPreviewViewModel is a single, so every screen shares
    // one instance and its state.
    single { PrintPreviewViewModel(get(), get(), get(), get(), get(), get(named("appScope")), get()) }
    factory { HistoryViewModel(get(), get(named("appScope"))) }
}

/** The business this installation is bound to, its team, and the local wipe when it changes. */
val tenantModule: Module = module {
    // One TenantBinding, so every consumer reads the same instance.
    single { TenantBinding(get()) }
    single { LocalDataWiper(get(), get()) }
    // The unlink, users, role and audit view models are factories. Any coroutine they launch in
    // appScope keeps running after the screen that made them is gone.
    factory { UnlinkViewModel(get(), get(), get(), get(), get(named("appScope"))) }
    factory { UsersViewModel(get(), get(), get(named("appScope"))) }
    factory { RoleViewModel(get(), get(named("appScope"))) }
    factory { AuditViewModel(get(), get(named("appScope"))) }
}

/** Export save dialogs. */
val reportModule: Module = module {
    single { FileDialogs() }
    // Close emails go out through the shared base URL, and callers request the CloseEmailSender
    // interface.
    single { CashCloseEmailClient(get(), get(named("baseUrl"))) } bind CloseEmailSender::class
    factory { com.brarolia.pos.abc.CashCloseViewModel(get(), get(), get(named("appScope"))) }
    single { ReportExporter() }
    single<MetaProvider> { ReceiptHeaderLoader(get(), get()) }
    // Each report repository is exposed under the interface named in its bind. A consumer asking
    // for that interface receives exactly this class, whatever the names suggest.
    single { DashboardStatsRepository(get()) } bind OperationsKpiSource::class
    single { SalesReportRepository(get()) } bind SalesReportService::class
    single { ProfitReportRepository(get()) } bind ProfitReportSource::class
    single { InventoryReportRepository(get()) } bind InventoryReportSource::class
    single { DeadStockReportRepository(get()) } bind ReportLoader::class
    single { PeriodComparisonRepository(get()) } bind PaymentSummarySource::class
    single { SalesByUnitRepository(get()) } bind SalesByUnitSource::class
    single { DiscountReportRepository(get()) } bind DiscountReportSource::class
    single { ReturnsReportRepository(get()) } bind ReturnsReportSource::class
    single { PurchaseReportRepository(get()) } bind PurchaseReportSource::class
    single { OperationsReportRepository(get()) } bind OperationsReportSource::class
    // CustomerStoreImpl is registered only as ReorderQueries, so it cannot be requested by its own
    // class.
    single<ReorderQueries> { CustomerStoreImpl(get()) }
    single { AbcReportRepository(get()) } bind AbcReportSource::class
    single { AdjustmentReportRepository(get()) } bind WholesaleReportSource::class
    single { WholesaleReportRepository(get()) } bind WholesaleReportService::class
    single { DatabaseCustomerReportSource(get()) } bind CustomerReportSource::class
    // All eight dependencies are resolved by type, so each parameter type must be registered in
    // the loaded modules before the dashboard is first requested.
    single { SalesDashboardService(get(), get(), get(), get(), get(), get(), get(), get()) } bind HomeDataSource::class
    // Two DashboardViewModel classes exist and are told apart by package. This one takes
    // SyncWorker's changes, so building it also builds CloudSyncManager and every helper created
    // with it.
    factory { com.brarolia.pos.dashboard.DashboardViewModel(get(), get(named("appScope")), get<SyncWorker>().changes) }
    factory { com.brarolia.pos.abc.DashboardViewModel(get(), get()) }
    // Report view models are factories, so each request starts from fresh state. Those given
    // appScope keep any coroutine they launch there alive after the screen is gone.
    factory { ReportViewModel(get(), get(), get(named("appScope"))) }
    factory { InventoryReportViewModel(get(), get(named("appScope")), get()) }
    factory { DeadStockViewModel(get(), get(), get(named("appScope"))) }
    factory { CostViewModel(get(), get(), get(named("appScope"))) }
    factory { ComparisonReportPresenter(get(), get()) }
    factory { UnitSalesViewModel(get(), get(), get(named("appScope"))) }
    factory { DiscountReportViewModel(get(), get(), get(named("appScope"))) }
    factory { ReturnsReportViewModel(get(), get(), get(named("appScope"))) }
    factory { PurchasesViewModel(get(), get()) }
    factory { HistoryExportPresenter(get(), get()) }
    factory { ReorderViewModel(get(), get(), get(named("appScope"))) }
    factory { AbcAnalysisViewModel(get(), get(), get(named("appScope"))) }
    factory { InventoryAdjustmentViewModel(get(), get()) }
    factory { WholesaleReportViewModel(get(), get(), get(named("appScope"))) }
    factory { CustomerReportViewModel(get(), get(), get(named("appScope"))) }
}

/** The local catalogue cache: products, categories, units and price tiers. */
val cacheModule: Module = module {
    // Each catalogue repository gets the tenant through a lambda that queries the database at call
    // time, so a change of tenant reaches them without a new instance.
    single { val db = get<EnaroDb>(); CatalogRepository(db, get()) { SyncHelper.getTenantId(db) } } bind CatalogApi::class
    single { val db = get<EnaroDb>(); CustomUnitRepository(db) { SyncHelper.getTenantId(db) } }
    single { val db = get<EnaroDb>(); CustomBaseUnitRepository(db) { SyncHelper.getTenantId(db) } }
    single { PriceTierRepositoryImpl(get(), get()) } bind PriceTierRepository::class
    // maxProducts is read from the licence limits on each call, so a plan change applies to a view
    // model that already exists.
    factory { val licenses = get<LicenseProvider>(); ProductCatalogViewModel(get(), get(named("appScope")), { licenses.getLimits().maxProducts }) }
    factory { CategoryViewModel(get(), get(named("appScope"))) }
    factory { BasketController(get(), get(), get(named("appScope"))) }
    // StockAlertViewModel is a single, so its alerts are shared by every screen that asks for it.
    single { StockAlertViewModel(get(), get(named("appScope"))) }
    // The repository owns its RecentItemRanker, which no other definition shares.
    single { DbCustomerRepository(get(), RecentItemRanker()) } bind CustomerRepository::class
    factory { CustomerViewModel(get(), get(named("appScope")), get<SyncWorker>().changes) }
    single { PromotionServiceImpl(get()) } bind PromotionService::class
    factory {
        val login = get<LoginViewModel>()
        // The user id comes from the shared LoginViewModel's current state. It is the user's id
        // when Authenticated, and an empty string in any other state or when the id is null.
        PromotionStore(get(), get(), get(named("appScope")), { (login.stateFlow.value as? AuthState.Authenticated)?.user?.id.orEmpty() })
    }
}

/** The licence clock, which never runs behind the latest time seen. */
val clockModule: Module = module {
    single { SeenTimeGuard(get()) }
}

/**
 * Builds the licence provider, its cache and refresher, and the plan view model that sits over
 * them.
 */
val licenseModule: Module = module {
    single { LicenseProvider(get(), get(), ProviderNameReference(get()), ElapsedTimeReference(get())) }
    single { LicenseCache(get()) }
    // The promptLogin and onCloudSyncEnabled lambdas resolve their objects only when called, so
    // building LicenseRefresher does not build SyncManager or SyncScheduler. Each
    // onCloudSyncEnabled call starts the single SyncManager and then the single SyncScheduler, so
    // repeated calls reach the same two objects.
    single {
        LicenseRefresher(
            database = get(),
            httpClient = get(),
            baseUrl = get(named("baseUrl")),
            licenseApi = get(),
            entitlements = get(),
            promptLogin = { ValidateSessionLambda(get())() },
            onCloudSyncEnabled = { get<SyncManager>().start(); get<SyncScheduler>().start() },
            clockMillis = TimestampReference(get()),
            deviceId = ClientNameReference(get()),
            onExpiresAt = ElapsedSetterReference(get()),
        )
    }
    factory {
        val plan = get<LicenseProvider>()
        val refresher = get<LicenseRefresher>()
        // PlanViewModel reads the plan's current value each time, and calls expiresAt and refresh
        // on the one LicenseRefresher instance.
        PlanViewModel({ plan.observePlan().value }, refresher::expiresAt, refresher::refresh, get(named("appScope")))
    }
}

val loggingModule: Module = module {
    // One handler, shared by the appScope scope in coroutineModule.
    single { ExceptionLoggingHandler(get()) }
}
