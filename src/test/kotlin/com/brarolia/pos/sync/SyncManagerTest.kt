/*
 * Runs SyncManager against a real SQLite outbox in a temporary directory and a Ktor MockEngine.
 * The engine records every request path and body and answers through a function that each test
 * supplies. Events are queued either through the outbox, where the running manager pushes them as
 * they arrive, or straight into the table and then pushed with processPending or awaitSync. The
 * tests then read each event's status and retry count and the recorded requests. The mock engine
 * runs on the test scheduler, so virtual time drives both the pushes and the heartbeat.
 */
package com.brarolia.pos.sync

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.core.logging.Logger
import com.brarolia.pos.core.logging.SentryInit
import com.brarolia.pos.db.EnaroDb
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockEngineConfig
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import io.sentry.Sentry
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Behind CLOUD_SYNC: what startServices runs once the licence grants it (SyncManager over the real outbox). */
class SyncManagerTest {
    /**
     * JUnit gives each test a fresh directory, so every test starts from an empty database file.
     */
    @TempDir
    lateinit var dir: File
    private lateinit var db: EnaroDb
    private lateinit var outbox: SqlOutboxRepository
    /**
     * Each request the mock engine sees, in arrival order, as its encoded path and body; only the
     * first test clears it.
     */
    private val requests = mutableListOf<Pair<String, String>>()
    /**
     * Always online and never monitoring, so connectivity never holds back a push in these tests.
     */
    private val connectivity = object : ConnectivityObserver {
        override val online = MutableStateFlow(true)
        override fun startMonitoring() {}
    }

    @BeforeEach
    fun open() {
        val driver = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath)
        // Creating the schema on the new file gives empty tables, including the event queue the
        // outbox writes to.
        EnaroDb.Schema.create(driver)
        db = EnaroDb(driver)
        outbox = SqlOutboxRepository(db)
    }

    /** The stand-in backend's answer to a batch: every event stored and acknowledged. */
    private fun acknowledge(body: String): Pair<HttpStatusCode, String> {
        // Each array element must carry eventId, or the !! throws inside the mock handler. For
        // [{"eventId":"c1"}] the answer is
        // {"results":[{"eventId":"c1","accepted":true,"retryable":false}]}.
        val ids = Json.parseToJsonElement(body).jsonArray.map { it.jsonObject["eventId"]!!.jsonPrimitive.content }
        return HttpStatusCode.OK to ids.joinToString(",", """{"results":[""", "]}") { """{"eventId":"$it","accepted":true,"retryable":false}""" }
    }

    private fun TestScope.client(answer: (String, String) -> Pair<HttpStatusCode, String>) = HttpClient(
        MockEngine(MockEngineConfig().apply {
            // Running the engine on the test scheduler lets runCurrent and advanceTimeBy drive the
            // HTTP answers along with the manager's own coroutines.
            dispatcher = StandardTestDispatcher(testScheduler)
            addHandler { request ->
                val body = String(request.body.toByteArray())
                // The request is recorded before the answer is chosen, so refused requests are
                // listed too.
                requests += request.url.encodedPath to body
                val (status, text) = answer(request.url.encodedPath, body)
                respond(text, status, headersOf(HttpHeaders.ContentType, "application/json"))
            }
        }),
    ) { install(ContentNegotiation) { json() } }

    /**
     * Error reports default to NoOpLogger and both callbacks to no-ops; a test passes counters to
     * see how often each one fires.
     */
    private fun manager(scope: CoroutineScope, client: HttpClient, errors: Logger? = null, onNotLicensed: () -> Unit = {}, onNotHeld: () -> Unit = {}) =
        SyncManager(outbox, connectivity, client, "http://stub", scope, { "t1" }, onNotLicensed, onNotHeld, errorReporter = errors ?: com.brarolia.pos.core.logging.NoOpLogger)

    /** Queued in this order (created_at decides the order of the families in a pass). */
    private fun queue(vararg events: Pair<String, String>) = events.forEachIndexed { i, (id, type) ->
        db.eventQueueQueries.insert(id, type, """{"eventId":"$id"}""", "PENDING", 0, 10, "2026-01-01T00:00:0${i}Z", "t1")
    }

    /**
     * executeAsOne throws if the id was never queued.
     */
    private fun status(id: String) = db.eventQueueQueries.selectById(id).executeAsOne().status

    @Test
    fun `queued events go up in one batch per family, are marked sent, and the heartbeat reports the counts`() = runTest {
        // backgroundScope cancels the manager's loops when the test ends. Heartbeat calls get an
        // empty 200 and every batch is acknowledged.
        val sync = manager(backgroundScope, client { path, body -> if (path.endsWith("/heartbeat")) HttpStatusCode.OK to "" else acknowledge(body) })
        sync.start()
        // Lets start() launch its work before anything is queued, so the first enqueue is seen by
        // the running manager.
        runCurrent()
        outbox.enqueue("c1", "CUSTOMER_UPSERTED", """{"eventId":"c1"}""", "t1")
        runCurrent()
        outbox.enqueue("c2", "CUSTOMER_UPSERTED", """{"eventId":"c2"}""", "t1")
        outbox.enqueue("k1", "CASH_REGISTER_CLOSED", """{"eventId":"k1"}""", "t1")
        sync.awaitSync()

        assertEquals(listOf("SENT", "SENT", "SENT"), listOf("c1", "c2", "k1").map(::status))
        // c1 went up as soon as it was queued; c2 and k1 in the next pass, one batch per family.
        assertEquals("/api/v1/events/customers/batch" to """[{"eventId":"c1"}]""", requests.first())
        assertEquals(
            setOf("/api/v1/events/customers/batch" to """[{"eventId":"c2"}]""", "/api/v1/events/cash-closes/batch" to """[{"eventId":"k1"}]"""),
            requests.drop(1).toSet(),
        )

        requests.clear()
        // Five virtual minutes with an empty queue must produce exactly one request, the
        // heartbeat, as single() checks.
        advanceTimeBy(300_000)
        runCurrent()
        assertEquals("/api/v1/session/heartbeat" to """{"pendingCount":0,"deadCount":0}""", requests.single())
    }

    @Test
    fun `a 403 FEATURE_NOT_LICENSED stops the push and leaves every event pending`() = runTest {
        var notLicensed = 0
        // Every path answers 403 with this code, so the first batch sent decides the outcome.
        val sync = manager(this, client { _, _ -> HttpStatusCode.Forbidden to """{"code":"FEATURE_NOT_LICENSED","message":"Plan sin sync"}""" }, onNotLicensed = { notLicensed++ })
        // s1 is created first, so its sales family leads the pass.
        queue("s1" to "SALE_CREATED", "c1" to "CUSTOMER_UPSERTED")

        assertEquals(0, sync.processPending())
        assertEquals(1, notLicensed)
        assertEquals(listOf("/api/v1/events/sales/batch"), requests.map { it.first })
        // The licence refusal leaves both retry counts at 0.
        assertEquals(listOf(0L, 0L), listOf("s1", "c1").map { db.eventQueueQueries.selectById(it).executeAsOne().retry_count })
        assertEquals(listOf("PENDING", "PENDING"), listOf("s1", "c1").map(::status))
    }

    @Test
    fun `refusals are handled per status, and retrying revives the dead events`() = runTest {
        val reported = mutableListOf<Throwable>()
        // Delegates every Logger member to NoOpLogger except logException, which collects what the
        // manager reports.
        val errors = object : Logger by com.brarolia.pos.core.logging.NoOpLogger {
            override fun logException(throwable: Throwable, withScope: Boolean) { reported += throwable }
        }
        var notHeld = 0
        var accept = false
        // Paths match by family name until accept is set, after which every batch is acknowledged.
        // Paths matching none of the four names, such as promotions, get 426.
        val sync = manager(this, client { path, body ->
            when {
                accept -> acknowledge(body)
                "customers" in path -> HttpStatusCode.BadRequest to """{"code":"VALIDATION_ERROR","message":"x"}"""
                "cash-closes" in path -> HttpStatusCode.Conflict to """{"code":"CAJA_NOT_HELD","message":"otra caja"}"""
                "sales" in path -> HttpStatusCode.OK to """{"results":[{"eventId":"s1","accepted":false,"retryable":false,"message":"folio"}]}"""
                "inventory" in path -> HttpStatusCode.ServiceUnavailable to "caído"
                else -> HttpStatusCode.UpgradeRequired to ""
            }
        }, errors = errors, onNotHeld = { notHeld++ })
        // Queued in this order, the 426 on p1's family ends the pass before u1's family is sent,
        // as the check on purchasing paths below confirms.
        queue("c1" to "CUSTOMER_UPSERTED", "k1" to "CASH_REGISTER_CLOSED", "s1" to "SALE_CREATED", "i1" to "STOCK_ADJUSTED",
            "p1" to "PROMOTION_UPSERTED", "u1" to "SUPPLIER_SAVED")

        assertEquals(0, sync.processPending())
        // 400 and a final per-event refusal go DEAD and are reported; 409 CAJA_NOT_HELD only blocks; 503 backs off; 426 stops the pass.
        assertEquals(listOf("DEAD", "PENDING", "DEAD", "PENDING", "PENDING", "PENDING"), listOf("c1", "k1", "s1", "i1", "p1", "u1").map(::status))
        // The two reports are c1's 400 and s1's per-event refusal.
        assertEquals(2, reported.size)
        assertEquals(1, notHeld)
        val backedOff = db.eventQueueQueries.selectById("i1").executeAsOne()
        assertEquals(1L, backedOff.retry_count)
        // The 503 backoff sets next_retry_at later than the last attempt.
        assertTrue(backedOff.next_retry_at!! > backedOff.last_attempt_at!!)
        assertFalse(requests.any { "purchasing" in it.first })
        assertEquals(2L, outbox.countDead("t1"))

        // Retry from the sync indicator: revive the dead events, then push again.
        accept = true
        // Reviving returns the number of DEAD events put back, here c1 and s1.
        assertEquals(2L, outbox.reviveDeadEvents("t1"))
        sync.awaitSync()
        assertEquals(listOf("SENT", "SENT"), listOf("c1", "s1").map(::status))

        // Error reporting goes to Sentry, which the empty DSN leaves off.
        SentryInit.initialize()
        assertFalse(Sentry.isEnabled())
    }
}
