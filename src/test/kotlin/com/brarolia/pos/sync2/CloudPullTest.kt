/*
 * Drives the sync2 pull path against a MockEngine that serves a fixed sync version, two
 * one-product pages of products and empty pages for every other list, recording each path with its
 * query. One test runs SyncWatermarkManager twice on a fresh database to show a full paged pull
 * and then a check-only call. The other builds CloudSyncManager and SyncScheduler with a
 * LicenseProvider on a fresh database and shows that no request leaves.
 */
package com.brarolia.pos.sync2

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.inventory.StockLevelSyncer
import com.brarolia.pos.shared.sync.model.ReportType
import com.brarolia.pos.sync.ConnectivityObserver
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The paged pull into the cache tables, below the CLOUD_SYNC check, and the check itself on the free plan. */
class CloudPullTest {
    @TempDir
    lateinit var dir: File
    private lateinit var db: EnaroDb
    /**
     * Each entry is the path plus '?' plus the raw query, so a request with no query ends in a
     * bare '?'.
     */
    private val requests = mutableListOf<String>()

    /** Answers as the stand-in backend does: one product a page, two pages; the other lists empty. */
    private val client = HttpClient(MockEngine { request ->
        requests += request.url.encodedPath + "?" + request.url.encodedQuery
        // Requests without a page parameter are treated as page 0.
        val page = request.url.parameters["page"]?.toInt() ?: 0
        // Products come one per page, p1 on page 0 and p2 on page 1, with a total of 2; any other
        // list path gets an empty page with a total of 0.
        val body = when (request.url.encodedPath) {
            "/api/v1/tenant/sync-status" -> """{"version":"2026-03-01T10:00:00Z"}"""
            "/api/v1/products/sync" -> paged(product("p${page + 1}"), total = 2, page = page)
            else -> paged(null, total = 0, page = page)
        }
        respond(body, headers = headersOf(HttpHeaders.ContentType, "application/json"))
    }) { install(ContentNegotiation) { json() } }

    private fun product(id: String) = """{"id":"$id","name":"Producto $id","sku":"SKU-$id","barcode":null,"description":null,
        "baseUnit":"PIEZA","sellsByWeight":false,"minStock":0.0,"isActive":true,"imageUrl":null,"categories":[],"conversions":[],
        "priceTiers":[],"createdAt":"2026-03-01T09:00:00Z","updatedAt":"2026-03-01T09:00:00Z"}"""

    /**
     * Every page holds at most one item, so totalPages equals totalElements.
     */
    private fun paged(item: String?, total: Int, page: Int) =
        """{"content":[${item.orEmpty()}],"totalElements":$total,"totalPages":$total,"page":$page,"size":200}"""

    @BeforeEach
    fun open() {
        val driver = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath)
        EnaroDb.Schema.create(driver)
        db = EnaroDb(driver)
    }

    @Test
    fun `a moved sync watermark pulls every page of products into the cache and stores the new watermark`() = runTest {
        // The database is fresh and the server reports a version, so the full product pull runs.
        SyncWatermarkManager(db, client, "http://stub", StockLevelSyncer(db, client, "http://stub")).checkAndPull("t1")

        assertEquals(listOf("p1", "p2"), db.cachedProductQueries.selectAll().executeAsList().map { it.id }.sorted())
        assertEquals("2026-03-01T10:00:00Z", db.appMetadataQueries.selectByKey("sync.watermark").executeAsOneOrNull())
        // Exactly pages 0 and 1 of products are fetched, matching the two pages the server
        // reports.
        assertEquals(listOf("page=0", "page=1"), requests.filter { "/products/" in it }.map { Regex("page=\\d").find(it)!!.value })

        // Same watermark on the server: nothing more is pulled.
        requests.clear()
        // A new manager over the same database reads the watermark stored by the first pull, not
        // any state kept in memory.
        SyncWatermarkManager(db, client, "http://stub", StockLevelSyncer(db, client, "http://stub")).checkAndPull("t1")
        assertEquals(listOf("/api/v1/tenant/sync-status?"), requests)
    }

    @Test
    fun `on the free plan neither the pull engine nor the scheduler makes a request`() = runTest {
        val license = LicenseProvider(db)
        val online = object : ConnectivityObserver {
            override val online = MutableStateFlow(true)
            override fun startMonitoring() {}
        }
        // Built on a LicenseProvider over a fresh database, which lacks CLOUD_SYNC; every
        // collaborator shares the same database and client.
        val engine = CloudSyncManager(
            db, client, "http://stub", license, online, {}, StockLevelSyncer(db, client, "http://stub"), CatalogSync(db, client, "http://stub"),
            SaleUpserter(db), SaleReturnWriter(db), CachedUserCache(db), CustomerCache(db), SupplierWriter(db), InventoryMovementSync(db),
            CashRegisterCloseCache(db), PurchaseUpserter(db), InventoryLotSync(db), DaySealWriter(db), CajaShiftCache(db), PromotionSync(db),
            ProductActiveLotCache(db),
        )
        engine.syncAll()
        // Even a forced SALES report makes no request without the feature.
        engine.process(ReportType.SALES, force = true)
        // The sweep is launched in backgroundScope, and runCurrent runs whatever it queued before
        // the check.
        SyncScheduler(engine, license, online, ConnectionStatus(), backgroundScope, emptyFlow()).launchSweep()
        testScheduler.runCurrent()

        assertTrue(requests.isEmpty())
    }
}
