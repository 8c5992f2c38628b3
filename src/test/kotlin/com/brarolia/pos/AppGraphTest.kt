/*
 * Builds the Koin graph from the program's module list against a throwaway loopback HTTP server
 * and a temporary home directory, then checks that each listed view model, presenter or controller
 * resolves. It then logs in through the resolved AuthRepository. The fake server records the
 * request body and rejects it with 401, and the test asserts that the body carries this machine's
 * device name from TeamName.
 */
package com.brarolia.pos

import com.brarolia.pos.auth.api.AuthRepository
import com.brarolia.pos.core.link.TeamName
import com.brarolia.pos.di.AppStartup
import com.brarolia.pos.di.CoreModule
import com.brarolia.pos.shared.api.dto.LoginRequest
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import org.koin.core.parameter.parametersOf
import org.koin.dsl.koinApplication

/** The Koin graph that Main starts: every class a route injects resolves from it. */
class AppGraphTest {
    /**
     * JUnit fills this with a fresh temporary directory, which is then installed as user.home.
     */
    @TempDir
    lateinit var home: File

    @Test
    fun `every screen's dependencies resolve from the program's modules, and a login through them names this PC`() {
        // Raw request bodies captured by the server handler, in arrival order; the final assertion
        // reads only the first one.
        val bodies = mutableListOf<String>()
        // Port 0 lets the OS choose a free port on the loopback address, and the chosen port is
        // read back to build the base URL.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Every path is handled the same way: the body is recorded first, then a 401 is sent
            // with length -1, meaning no response body, and the exchange is closed.
            createContext("/") { ex -> bodies += ex.requestBody.readBytes().decodeToString(); ex.sendResponseHeaders(401, -1); ex.close() }
            start()
        }
        // Set before the graph is built, so anything that reads user.home while resolving sees the
        // temporary directory.
        System.setProperty("user.home", home.path)
        // Points the base URL property at the fake server, so the login request lands there rather
        // than on a real host.
        System.setProperty("enaro.api.baseUrl", "http://127.0.0.1:${server.address.port}")
        // A standalone Koin application holding the startup modules plus the core module; it is
        // not started globally.
        val koin = koinApplication { modules(AppStartup.allModules + CoreModule.appModule) }.koin
        // koin.get throws when no definition exists, which fails the test; the simple name labels
        // the assertion when the resolved object has the wrong type.
        listOf(
            com.brarolia.pos.auth.model.LoginViewModel::class, com.brarolia.pos.audit.presentation.UsersViewModel::class,
            com.brarolia.pos.role.state.RoleViewModel::class, com.brarolia.pos.audit.presentation.AuditViewModel::class,
            com.brarolia.pos.category.ProductCatalogViewModel::class, com.brarolia.pos.category.CategoryViewModel::class,
            com.brarolia.pos.purchase.viewmodel.PurchaseViewModel::class, com.brarolia.pos.inventory2.BasketController::class,
            com.brarolia.pos.inventory2.StockAlertViewModel::class, com.brarolia.pos.postsale.PrintPreviewViewModel::class,
            com.brarolia.pos.customer.model.CustomerViewModel::class, com.brarolia.pos.promotion.editor.PromotionStore::class,
            com.brarolia.pos.printer.settings.HistoryViewModel::class, com.brarolia.pos.cart.PosSearchViewModel::class, com.brarolia.pos.cart.CartViewModel::class,
            com.brarolia.pos.cart.CashShiftViewModel::class, com.brarolia.pos.cart.CashCloseViewModel::class, com.brarolia.pos.abc.CashCloseViewModel::class,
            com.brarolia.pos.entitlements.ui.PlanViewModel::class, com.brarolia.pos.entitlements.ui.UnlinkViewModel::class,
            com.brarolia.pos.data.sync.SyncIndicatorViewModel::class, com.brarolia.pos.sync2.SyncScheduler::class,
            com.brarolia.pos.abc.DashboardViewModel::class, com.brarolia.pos.abc.ReportViewModel::class, com.brarolia.pos.dashboard.DashboardViewModel::class,
            com.brarolia.pos.abc.InventoryReportViewModel::class, com.brarolia.pos.abc.DeadStockViewModel::class,
            com.brarolia.pos.abc.CostViewModel::class, com.brarolia.pos.abc.ComparisonReportPresenter::class,
            com.brarolia.pos.abc.UnitSalesViewModel::class, com.brarolia.pos.abc.DiscountReportViewModel::class,
            com.brarolia.pos.abc.ReturnsReportViewModel::class, com.brarolia.pos.abc.PurchasesViewModel::class,
            com.brarolia.pos.abc.HistoryExportPresenter::class, com.brarolia.pos.abc.ReorderViewModel::class,
            com.brarolia.pos.abc.AbcAnalysisViewModel::class, com.brarolia.pos.abc.InventoryAdjustmentViewModel::class,
            com.brarolia.pos.abc.WholesaleReportViewModel::class, com.brarolia.pos.abc.CustomerReportViewModel::class,
        ).forEach { type -> assertTrue(type.isInstance(koin.get<Any>(type)), type.simpleName) }
        // This class needs injected parameters, so it is fetched with parametersOf instead of
        // being in the list; only its resolution is checked.
        koin.get<com.brarolia.pos.cart.CheckoutViewModel> { parametersOf("t1", "u1", "r1") }

        // Drives a real login through the graph's AuthRepository, so the serialized request
        // reaches the fake server.
        runBlocking { koin.get<AuthRepository>().login(LoginRequest("tienda", "ana@tienda.mx", "Secreta1")) }
        // Once login has returned, its request body is already in bodies, so stop(0) shuts the
        // server down without waiting.
        server.stop(0)
        // Checks the JSON text directly: the first body must contain a deviceName field equal to
        // TeamName.fromSource().value.
        assertTrue("\"deviceName\":\"${TeamName.fromSource().value}\"" in bodies.first(), bodies.first())
    }
}
