/*
 * Checks that LicenseProvider falls back to the GRATUITO plan in two cases: with no stored
 * licence, and with one whose RS256 signature does not match the verifier's key. Each test gets a
 * fresh SQLite schema from the BeforeEach hook and closes the driver afterwards. The signature
 * case signs its own token with a newly generated RSA key and confirms LicenseVerifier reports
 * BAD_SIGNATURE. It then stores that token and checks the provider ignores it.
 */
package com.brarolia.pos.core.license

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.core.access2.FeatureGate
import com.brarolia.pos.core.binding.DeviceInstallationId
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.entitlements.EntitlementCatalog
import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.shared.api.entitlements.Plan
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class LicenseProviderTest {
    @TempDir
    lateinit var dir: File
    private lateinit var driver: JdbcSqliteDriver
    private lateinit var db: EnaroDb

    @BeforeEach
    fun open() {
        driver = JdbcSqliteDriver("jdbc:sqlite:${File(dir, "enaro.db").absolutePath}")
        EnaroDb.Schema.create(driver)
        db = EnaroDb(driver)
    }

    @AfterTest
    fun close() = driver.close()

    @Test
    fun `with no licence the free plan is in force and cloud sync is refused`() {
        val provider = LicenseProvider(db)
        assertEquals(Plan.GRATUITO, provider.observePlan().value)
        assertFalse(provider.hasFeature(Feature.CLOUD_SYNC))
        // The limits must equal the catalogue's GRATUITO entry as a whole.
        assertEquals(EntitlementCatalog.entitlements(Plan.GRATUITO).limits, provider.getLimits())
        // FeatureGate is initialised from a Koin container, so a one-module container holding this
        // provider is built for it.
        FeatureGate.init(koinApplication { modules(module { single { provider } }) }.koin)
        assertFalse(FeatureGate.isExportEnabled)
    }

    @Test
    fun `a licence signed by another key is refused`() {
        val now = System.currentTimeMillis() / 1000
        // The device id comes from the same database, so the claims name this install's device and
        // only the signature can fail.
        val device = DeviceInstallationId(db).installationId()
        // Apart from the key, the claims are valid: matching tenant and device, issued now,
        // expiring 86,400 seconds (one day) later.
        val token = signWithFreshKey("""{"tenantId":"t1","plan":"NEGOCIO","deviceId":"$device","iat":$now,"exp":${now + 86_400}}""")

        assertEquals(LicenseVerdict.Invalid(LicenseError.BAD_SIGNATURE), LicenseVerifier().verifyDetailed(token, "t1", device, now))

        db.tenantQueries.upsert("t1", "tienda", "Tienda", "NEGOCIO")
        // The stored row claims NEGOCIO with CLOUD_SYNC, with its timestamp in milliseconds. Any
        // plan or feature taken from it without verification would break the asserts below.
        db.entitlementLicenseQueries.upsert("t1", token, "NEGOCIO", """["CLOUD_SYNC"]""", null, now * 1000)
        val provider = LicenseProvider(db)
        assertEquals(Plan.GRATUITO, provider.observePlan().value)
        assertFalse(provider.hasFeature(Feature.CLOUD_SYNC))
        assertFalse(provider.isActive())
    }

    /**
     * Builds a compact JWT from the header and claims, each base64url-encoded without padding and
     * joined by a dot. A SHA256withRSA signature over that joined text is appended after a second
     * dot. The key pair exists only inside this call, so the verifier cannot hold its public key.
     */
    private fun signWithFreshKey(claims: String): String {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val signingInput = b64.encodeToString("""{"alg":"RS256","typ":"JWT"}""".toByteArray()) + "." + b64.encodeToString(claims.toByteArray())
        val signature = Signature.getInstance("SHA256withRSA").apply {
            initSign(keys.private)
            update(signingInput.toByteArray())
        }.sign()
        return signingInput + "." + b64.encodeToString(signature)
    }
}
