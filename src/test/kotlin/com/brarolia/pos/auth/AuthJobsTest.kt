/*
 * Runs registration, sign-in, session resume and refresh, logout, tenant rebinding, unlinking, the
 * plan view and register claiming end to end, over a SQLite file in a temporary directory and a
 * Ktor MockEngine whose handler answers each request from answer(). viewModel() wires a
 * LoginViewModel to a fresh AuthRepository and client() over the shared db, so a second view model
 * acts like the app after a restart. Every request is recorded in calls, and tests assert on its
 * emptiness, order or last entry. The engine and the view models run on the runTest scheduler, so
 * after an intent that reaches the network a test must call runCurrent before reading state or
 * events.
 */
package com.brarolia.pos.auth

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.auth.api.AuthApiException
import com.brarolia.pos.auth.api.AuthRepository
import com.brarolia.pos.auth.model.AuthAction
import com.brarolia.pos.auth.model.AuthErrors
import com.brarolia.pos.auth.model.AuthState
import com.brarolia.pos.auth.model.LoginFormValidator
import com.brarolia.pos.auth.model.LoginViewModel
import com.brarolia.pos.auth.model.PasswordStrength
import com.brarolia.pos.auth.model.PasswordStrengthChecker
import com.brarolia.pos.auth.model.RegisterFormValidator
import com.brarolia.pos.auth.model.SessionEvent
import com.brarolia.pos.cart.ClaimController
import com.brarolia.pos.cart.ClaimState
import com.brarolia.pos.cart.SessionAction
import com.brarolia.pos.core.binding.LocalDataWiper
import com.brarolia.pos.core.binding.TenantBinding
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.core.license.LicenseRefresher
import com.brarolia.pos.core.license.LicenseVerifier
import com.brarolia.pos.core.license.PlanUsageLoader
import com.brarolia.pos.core.session.AuthSession
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.entitlements.ui.PlanViewModel
import com.brarolia.pos.entitlements.ui.UnlinkViewModel
import com.brarolia.pos.feature.claim.presentation.ClaimMode
import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.shared.api.entitlements.Plan
import com.brarolia.pos.sync.HttpCajaSessionClaimer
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
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Sign-in and account jobs over a real SQLite file and a backend answering as stubs/backend does. */
class AuthJobsTest {
    /**
     * JUnit injects a new directory for each test, so every test starts from an empty database
     * file and shares no rows with the others.
     */
    @TempDir
    lateinit var dir: File
    private lateinit var db: EnaroDb
    /**
     * Each entry is "path body" for one request, with the /api/v1/ prefix removed.
     */
    private val calls = mutableListOf<String>()
    /**
     * session() bumps this before building tokens, so the first session issued in a test carries
     * a-1/r-1 and the next carries a-2/r-2. The refresh test depends on that numbering.
     */
    private var issued = 0

    @BeforeEach
    fun open() {
        // The database is file-backed, so the separate EnaroDb-based helpers built in the tests
        // (TenantBinding, LicenseProvider, a second view model) all read the same rows.
        val driver = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath)
        // The file is new on every run, so the tables must be created before EnaroDb runs any
        // query.
        EnaroDb.Schema.create(driver)
        db = EnaroDb(driver)
    }

    /**
     * details is spliced in as raw JSON. Its default is the unquoted literal null, so a caller
     * passing details must pass object text such as the claim conflict's label.
     */
    private fun error(code: String, message: String, details: String = "null") = """{"code":"$code","message":"$message","details":$details}"""

    /**
     * Builds a login response for the given tenant. tenantSlug is the lowercased business name, so
     * "Tienda" gives "tienda". The plan is GRATUITO with a null license, which is why sign-in
     * stores no license row.
     */
    private fun session(tenant: String, business: String) = (++issued).let {
        """{"accessToken":"a-$it","refreshToken":"r-$it","expiresIn":3600,"tenantId":"$tenant","tenantSlug":"${business.lowercase()}",
        "businessName":"$business","plan":"GRATUITO","license":null,"permsVersion":"1","user":{"id":"u-$tenant","name":"Ana",
        "email":"ana@tienda.mx","role":{"id":"r1","name":"Administrador","permissions":["*"]},"isActive":true,"createdAt":"2026-01-01T00:00:00Z"}}"""
    }

    /** The stand-in's answers: e-mail code 123456, password Secreta1, never a licence; the register is held by "PC-Caja". */
    private fun answer(path: String, query: String, body: String): Pair<HttpStatusCode, String> = when (path) {
        "auth/register/start", "session/logout" -> HttpStatusCode.NoContent to ""
        "auth/register/verify" -> if ("\"123456\"" in body) HttpStatusCode.OK to session("t1", "Tienda")
            else HttpStatusCode.BadRequest to error("CODE_INVALID", "El código no es correcto")
        "auth/login" -> if ("Secreta1" !in body) HttpStatusCode.Unauthorized to error("INVALID_CREDENTIALS", "Correo o contraseña incorrectos")
            else HttpStatusCode.OK to if ("\"otra\"" in body) session("t2", "Otra") else session("t1", "Tienda")
        "auth/refresh" -> HttpStatusCode.OK to session("t1", "Tienda")
        "tenant/license" -> HttpStatusCode.OK to """{"license":"","plan":"GRATUITO","revoked":true}"""
        "session/claim-caja" -> if ("evict=true" in query) HttpStatusCode.NoContent to ""
            else HttpStatusCode.Conflict to error("CAJA_SESSION_ACTIVE", "La caja está abierta en otro equipo", """{"activeDeviceLabel":"PC-Caja"}""")
        else -> HttpStatusCode.NotFound to error("NOT_FOUND", path)
    }

    /**
     * The engine's dispatcher is a StandardTestDispatcher on the test scheduler, so the handler
     * runs only when the test advances it, for example with runCurrent.
     */
    private fun TestScope.client() = HttpClient(MockEngine(MockEngineConfig().apply {
        dispatcher = StandardTestDispatcher(testScheduler)
        addHandler { request ->
            val path = request.url.encodedPath.removePrefix("/api/v1/")
            // The body is read as text so that answer() can branch on plain substrings such as the
            // code or the password.
            val body = String(request.body.toByteArray())
            // Requests are recorded before they are answered, so refused requests also appear in
            // calls.
            calls += "$path $body"
            // The query is passed separately because the claim route decides on evict=true in the
            // query string, not in the body.
            val (status, text) = answer(path, request.url.encodedQuery, body)
            // Every answer, including the empty 204 ones, is labelled JSON so that
            // ContentNegotiation can decode the error bodies.
            respond(text, status, headersOf(HttpHeaders.ContentType, "application/json"))
        }
    })) { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }

    /**
     * Each call builds a new client and repository but reuses db. Tests pass their own AuthSession
     * when they need to inspect the header or perms version. backgroundScope ties the view model's
     * coroutines to the test and cancels them when it ends.
     */
    private fun TestScope.viewModel(session: AuthSession = AuthSession()) = LoginViewModel(
        AuthRepository(client(), db, session, LicenseProvider(db), LicenseVerifier(), "http://stub", TenantBinding(db), LocalDataWiper(db, null)),
        RegisterFormValidator(), LoginFormValidator(), TenantBinding(db), backgroundScope,
    )

    private fun TestScope.signIn(vm: LoginViewModel, slug: String = "tienda") {
        vm.onIntent(AuthAction.Login(slug, "ana@tienda.mx", "Secreta1"))
        // Lets the login request and the work that follows it finish before the caller reads
        // state.
        runCurrent()
    }

    @Test
    fun `a business registers, a mistyped e-mail code is refused and the right one signs in`() = runTest {
        val session = AuthSession()
        val vm = viewModel(session)
        // All six fields are invalid: blank business, whitespace-only name, e-mail without a
        // domain, a two-digit phone, a short password and a mismatched confirmation. Validation
        // fails synchronously, so no runCurrent is needed and calls stays empty.
        vm.onIntent(AuthAction.Register("", " ", "ana@", "55", "corta", "otra"))
        val invalid = assertIs<AuthState.RegisterValidationFailed>(vm.stateFlow.value).validation
        assertTrue(with(invalid) { listOf(businessNameError, adminNameError, adminEmailError, adminPhoneError, adminPasswordError, confirmPasswordError) }.all { it != null })
        assertTrue(calls.isEmpty())

        // The mixed-case e-mail with a trailing space and the spaced phone are sent normalized:
        // the assertions expect a lowercased, trimmed e-mail and a phone with digits only.
        vm.onIntent(AuthAction.Register("Tienda", "Ana", "Ana@Tienda.mx ", "55 1234 5678", "Secreta1", "Secreta1"))
        runCurrent()
        val waiting = assertIs<AuthState.AwaitingEmailCode>(vm.stateFlow.value).verification
        assertEquals("ana@tienda.mx" to 60, waiting.email to waiting.resendCooldownSeconds)
        assertTrue(calls.single().startsWith("auth/register/start") && "\"adminPhone\":\"5512345678\"" in calls.single() && "\"platform\":\"desktop\"" in calls.single())

        // "000000" fails answer()'s code check, so the backend returns CODE_INVALID. The state
        // stays AwaitingEmailCode with a user message built from the server's.
        vm.onIntent(AuthAction.VerifyCode("000000"))
        runCurrent()
        assertEquals("El código no es correcto. Revísalo e inténtalo de nuevo.", assertIs<AuthState.AwaitingEmailCode>(vm.stateFlow.value).verification.error)
        vm.onIntent(AuthAction.VerifyCode("123456"))
        runCurrent()
        assertEquals("Tienda", assertIs<AuthState.Authenticated>(vm.stateFlow.value).businessName)
        assertEquals("t1", TenantBinding(db).readBoundTenant()?.tenantId)
        // This is the first session issued in the test, so the header carries a-1.
        assertEquals("Bearer a-1", session.authorizationHeader)
    }

    @Test
    fun `a wrong password is refused, the right one signs in on the free plan with the new-device notice`() = runTest {
        val vm = viewModel()
        // Each field's error comes back as a fixed message, in slug, e-mail, password order.
        vm.onIntent(AuthAction.Login("", "ana", ""))
        val invalid = assertIs<AuthState.LoginValidationFailed>(vm.stateFlow.value).validation
        assertEquals(listOf("El slug del negocio es obligatorio", "Escribe un correo válido", "La contraseña es obligatoria"), listOf(invalid.tenantSlugError, invalid.emailError, invalid.passwordError))

        // A body without the accepted password gets 401 INVALID_CREDENTIALS, and the server
        // message surfaces unchanged as AuthState.Error.
        vm.onIntent(AuthAction.Login("tienda", "ana@tienda.mx", "mala"))
        runCurrent()
        assertEquals(AuthState.Error("Correo o contraseña incorrectos"), vm.stateFlow.value)
        signIn(vm)
        assertEquals("u-t1", assertIs<AuthState.Authenticated>(vm.stateFlow.value).user.id)
        assertEquals(SessionEvent.ShowFreeDeviceNotice, vm.eventFlow.first())
        assertEquals(Plan.GRATUITO, LicenseProvider(db).observePlan().value)
        // The login response carries license null, so no license row exists and the plan falls
        // back to GRATUITO.
        assertNull(db.entitlementLicenseQueries.selectCurrent().executeAsOneOrNull())
    }

    @Test
    fun `after a restart the stored session resumes without typing and is refreshed with its refresh token`() = runTest {
        // The first view model stores the tokens in db. A second view model with its own
        // AuthSession then plays the restarted app.
        signIn(viewModel())
        val session = AuthSession()
        val restarted = viewModel(session)
        // CheckSession restores from the stored row without a login call, filling the session's
        // header and perms version.
        restarted.onIntent(AuthAction.CheckSession)
        runCurrent()
        assertEquals("Tienda", assertIs<AuthState.Authenticated>(restarted.stateFlow.value).businessName)
        assertEquals("Bearer a-1" to "1", session.authorizationHeader to session.permsVersion)

        // The refresh sends the stored r-1. answer() issues the second session, so the in-memory
        // header becomes a-2 and r-2 is persisted.
        restarted.onIntent(AuthAction.RefreshSession)
        runCurrent()
        assertTrue(calls.last().startsWith("auth/refresh") && "r-1" in calls.last())
        assertEquals("Bearer a-2", session.authorizationHeader)
        assertEquals("r-2", db.authTokenQueries.selectCurrent().executeAsOne().refresh_token)
    }

    @Test
    fun `logging out tells the backend and forgets the session, and a session revoked elsewhere does the same with a notice`() = runTest {
        val session = AuthSession()
        val vm = viewModel(session)
        signIn(vm)
        vm.onIntent(AuthAction.Logout)
        runCurrent()
        assertTrue(calls.last().startsWith("session/logout"))
        assertEquals(AuthState.Idle to null, vm.stateFlow.value to session.authorizationHeader)
        // Logout removes the stored token row as well as the in-memory header.
        assertNull(db.authTokenQueries.selectCurrent().executeAsOneOrNull())

        signIn(vm)
        // A forced logout clears the session like a normal logout and also emits a revoked notice
        // carrying the given device label.
        vm.onIntent(AuthAction.ForceLoggedOut("PC-Caja"))
        runCurrent()
        assertEquals(AuthState.Idle, vm.stateFlow.value)
        // Reads three events in emission order, covering the first sign-in's notice, the logout
        // and the forced logout.
        assertEquals(listOf(SessionEvent.ShowFreeDeviceNotice, SessionEvent.LoggedOut, SessionEvent.SessionRevokedNotice("PC-Caja")),
            List(3) { vm.eventFlow.first() })
    }

    @Test
    fun `signing into another business asks first, and confirming wipes this PC and binds it to the new one`() = runTest {
        val vm = viewModel()
        signIn(vm)
        // A sign-in saves the business name under ticket_business_name in app metadata.
        assertEquals("Tienda", db.appMetadataQueries.selectByKey("ticket_business_name").executeAsOne())
        // The slug "otra" makes answer() return tenant t2 while the PC is bound to t1, so the view
        // model stops at TenantConflict instead of authenticating.
        signIn(vm, "otra")
        assertEquals(AuthState.TenantConflict("Tienda", "Otra"), vm.stateFlow.value)
        // Cancelling is handled synchronously and leaves the t1 binding in place.
        vm.onIntent(AuthAction.CancelRebind)
        assertEquals("t1", TenantBinding(db).readBoundTenant()?.tenantId)

        signIn(vm, "otra")
        // Confirming wipes local data, binds the PC to t2 and replaces the stored ticket business
        // name.
        vm.onIntent(AuthAction.ConfirmRebind)
        runCurrent()
        assertEquals("Otra", assertIs<AuthState.Authenticated>(vm.stateFlow.value).businessName)
        assertEquals("t2", TenantBinding(db).readBoundTenant()?.tenantId)
        assertEquals("Otra", db.appMetadataQueries.selectByKey("ticket_business_name").executeAsOne())
    }

    @Test
    fun `unlinking wipes this PC, forgets the business and the session`() = runTest {
        val session = AuthSession()
        val vm = viewModel(session)
        signIn(vm)
        // Shares db and session with the login view model, so unlinking clears the same binding,
        // tokens and header.
        val unlink = UnlinkViewModel(TenantBinding(db), LocalDataWiper(db, null), session, LicenseProvider(db), backgroundScope)
        unlink.onIntent(UnlinkViewModel.Intent.Load)
        assertEquals("Tienda", unlink.state.value.boundBusinessName)
        val effects = mutableListOf<UnlinkViewModel.Effect>()
        // The collector is started and run before the unlink intent, so the Unlinked effect is not
        // emitted before anyone listens.
        backgroundScope.launch { unlink.events.collect { effects += it } }
        runCurrent()
        unlink.onIntent(UnlinkViewModel.Intent.UnlinkAndWipe)
        runCurrent()
        assertEquals(listOf<UnlinkViewModel.Effect>(UnlinkViewModel.Effect.Unlinked), effects)
        assertNull(TenantBinding(db).readBoundTenant())
        assertNull(session.authorizationHeader)
        assertNull(db.authTokenQueries.selectCurrent().executeAsOneOrNull())
        // The account screen then checks the session again, which finds none and returns to the login.
        vm.onIntent(AuthAction.CheckSession)
        runCurrent()
        assertIs<AuthState.Idle>(vm.stateFlow.value)
    }

    @Test
    fun `the plan view shows the free plan and its product limit, and a re-check refused by the backend says why`() = runTest {
        signIn(viewModel())
        val provider = LicenseProvider(db)
        val refresher = LicenseRefresher(db, client(), "http://stub", LicenseVerifier(), provider, { true }, {})
        // The view model reads the plan through the provider's current value and reaches expiry
        // and refresh through the refresher's function references.
        val plan = PlanViewModel({ provider.observePlan().value }, refresher::expiresAt, refresher::refresh, backgroundScope)
        plan.dispatch(PlanViewModel.PlanIntent.Load)
        assertEquals(PlanViewModel.State(Plan.GRATUITO, null, false), plan.state.value)
        // The free plan's product limit is 100.
        assertEquals(100, PlanUsageLoader(db, provider).currentUsage().maxProducts)

        // The license route answers an empty license with revoked true. The refresh is refused
        // with an Error-tone message and the plan stays GRATUITO.
        plan.dispatch(PlanViewModel.PlanIntent.Refresh)
        runCurrent()
        assertTrue(calls.last().startsWith("tenant/license"))
        assertEquals(StatusTone.Error, assertIs<PlanViewModel.UiEffect.ShowMessage>(plan.effects.first()).variant)
        assertEquals(Plan.GRATUITO, plan.state.value.plan)
    }

    @Test
    fun `the free plan never claims the register, but behind CLOUD_SYNC a register held elsewhere is moved here`() = runTest {
        // A fresh database has no license, so CLOUD_SYNC is off.
        assertFalse(LicenseProvider(db).hasFeature(Feature.CLOUD_SYNC))
        val claims = ClaimController(HttpCajaSessionClaimer(client(), "http://stub"), backgroundScope)
        // With cloudSync false, ownership is granted locally and no request is sent, as the empty
        // calls shows.
        assertTrue(claims.checkOwnership(online = true, cloudSync = false))
        assertTrue(calls.isEmpty())

        // The claim without evict=true gets 409 CAJA_SESSION_ACTIVE, with the holder's label in
        // details. That becomes Conflict with that label and mode AJENA.
        claims.dispatch(SessionAction.Claim(online = true, cloudSync = true))
        runCurrent()
        assertEquals(ClaimState.Conflict("PC-Caja") to ClaimMode.AJENA, claims.claimStateFlow.value to claims.modeFlow.value)
        // A register held elsewhere is asked for again on the next claim.
        val asked = calls.size
        claims.dispatch(SessionAction.Claim(online = true, cloudSync = true))
        runCurrent()
        assertEquals(asked + 1, calls.size)
        // MoveHere is answered 204, which leaves the register Ready and owned here (PROPIA).
        claims.dispatch(SessionAction.MoveHere)
        runCurrent()
        assertEquals(ClaimState.Ready to ClaimMode.PROPIA, claims.claimStateFlow.value to claims.modeFlow.value)
    }

    @Test
    fun `error codes become the user's messages and passwords are rated`() {
        // A retryAfterSeconds detail is turned into a count in the message; without it the message
        // stays generic.
        assertEquals("Espera 30 segundos antes de pedir otro código.",
            AuthErrors.messageFor(AuthApiException("RESEND_TOO_SOON", "x", mapOf("retryAfterSeconds" to "30"))))
        assertEquals("Espera unos segundos antes de pedir otro código.", AuthErrors.messageFor(AuthApiException("RESEND_TOO_SOON", "x")))
        // An unknown code shows the server's own message, and a non-API exception gives the
        // connection message.
        assertEquals("Mensaje del servidor", AuthErrors.messageFor(AuthApiException("OTRO", "Mensaje del servidor")))
        assertTrue(AuthErrors.messageFor(IllegalStateException("raw")).startsWith("No pudimos conectar"))
        // An eight-character password with upper case, lower case and a digit rates Strong.
        // Dropping the digit gives Fair, and all lowercase or only three characters give Weak.
        assertEquals(listOf(PasswordStrength.Strong, PasswordStrength.Fair, PasswordStrength.Weak, PasswordStrength.Weak),
            listOf("Abcdefg1", "Abcdefgh", "abcdefgh", "Ab1").map(PasswordStrengthChecker::check))
    }
}
