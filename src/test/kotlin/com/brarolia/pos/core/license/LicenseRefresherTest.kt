/*
 * Runs LicenseRefresher against a Ktor MockEngine that counts requests and always answers with a
 * revoked GRATUITO licence. refreshIfLicensed sends nothing before any tenant or licence is
 * stored. After a tenant row is stored, refresh sends one request, returns Rejected and leaves
 * LicenseProvider on the free plan.
 */
package com.brarolia.pos.core.license

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.shared.api.entitlements.Plan
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The licence refresh against the stand-in backend, which refuses every licence. */
class LicenseRefresherTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `at start nothing is asked without a stored licence, and on demand the refused licence keeps the free plan`() = runTest {
        val driver = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath)
        EnaroDb.Schema.create(driver)
        val db = EnaroDb(driver)
        var requests = 0
        // Every request gets the same JSON, with an empty licence and revoked set to true. The
        // counter lets the test tell whether a call went out.
        val client = HttpClient(MockEngine {
            requests++
            respond("""{"license":"","plan":"GRATUITO","revoked":true}""", headers = headersOf(HttpHeaders.ContentType, "application/json"))
        }) { install(ContentNegotiation) { json() } }
        val provider = LicenseProvider(db)
        val refresher = LicenseRefresher(db, client, "http://stub", LicenseVerifier(), provider, { true }, {})

        // With nothing stored, the start-time refresh returns null without touching the network.
        assertNull(refresher.refreshIfLicensed())
        assertEquals(0, requests)

        // Only a tenant row is stored, with no licence. The on-demand refresh then makes exactly
        // one request.
        db.tenantQueries.upsert("t1", "tienda", "Tienda", "GRATUITO")
        assertIs<LicenseStatus.Rejected>(refresher.refresh())
        assertEquals(1, requests)
        // A rejected answer must neither move the plan off GRATUITO nor grant CLOUD_SYNC.
        assertEquals(Plan.GRATUITO, provider.observePlan().value)
        assertFalse(provider.hasFeature(Feature.CLOUD_SYNC))
    }
}
