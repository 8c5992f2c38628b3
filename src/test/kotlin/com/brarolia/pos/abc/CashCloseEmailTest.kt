/*
 * Checks that the cash-close view model e-mails a close through the report endpoint, and that a
 * refused send keeps the dialog open with the reason. Each test builds a Ktor client on a
 * MockEngine. The engine records each request's path and JSON text in `sent` and answers with the
 * status and body the test chooses. A new SQLite file, with its schema created, backs the
 * TicketRepository. Each test sends RequestEmail, then ConfirmEmail, and then reads the effects
 * and the state.
 */
package com.brarolia.pos.abc

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.abc.CashCloseViewModel.CloseEffect
import com.brarolia.pos.abc.CashCloseViewModel.CloseIntent
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.printer.service.TicketRepository
import com.brarolia.pos.reports.CashCloseEmailClient
import com.brarolia.pos.shared.api.dto.CashRegisterCloseDto
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CashCloseEmailTest {
    @TempDir
    lateinit var dir: File
    private lateinit var driver: JdbcSqliteDriver
    private lateinit var db: EnaroDb
    /**
     * Each pair is the encoded path and the JSON text of one request, appended by the mock engine;
     * the success test calls single(), so it expects exactly one request.
     */
    private val sent = mutableListOf<Pair<String, String>>()

    /**
     * The amounts agree with one another: counted 14,000 against theoretical 15,000 gives a
     * difference of -1,000. Cash 15,000 plus card 8,000 gives a grand total of 23,000, which is
     * 11,500 a sale over 2 sales. The success test expects the word FALTANTE somewhere in the sent
     * dto.
     */
    private val close = CashRegisterCloseDto(
        id = "c1", folio = "CC-Ccaja-1-N0001", branchId = "t1", registerId = "caja-1", userId = "u1",
        openedAt = "2026-12-16T08:00:00Z", closedAt = "2026-12-16T20:00:00Z", cashTheoreticalCents = 15_000,
        cashCountedCents = 14_000, cashDifferenceCents = -1_000, cardTotalCents = 8_000, transferTotalCents = 0,
        grandTotalCents = 23_000, salesCount = 2, averageTicketCents = 11_500, createdAt = "2026-12-16T20:00:00Z",
        refundsCashTotalCents = 0, refundsCardTotalCents = 0, refundsTransferTotalCents = 0, refundsCount = 0, openingFundCents = 0,
    )

    @BeforeEach
    fun open() {
        // Each test gets its own database file inside the JUnit temp dir, so no rows carry over
        // between tests.
        driver = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath)
        // The schema must exist before EnaroDb and the repository built on it run any query.
        EnaroDb.Schema.create(driver)
        db = EnaroDb(driver)
    }

    /**
     * Releases the JDBC connection after each test, before JUnit deletes the temp dir.
     */
    @AfterEach
    fun close() = driver.close()

    // Answers as the stand-in backend: 204 on success, an ErrorResponse body otherwise. Real time
    // (runBlocking), since the client's 15 s timeout would fire at once under virtual time.
    private fun CoroutineScope.viewModel(status: HttpStatusCode, error: String = "") = CashCloseViewModel(
        TicketRepository(db),
        CashCloseEmailClient(
            HttpClient(MockEngine { request ->
                sent += request.url.encodedPath to (request.body as TextContent).text
                // Sends `error` as the body with a JSON content type; on success it is empty,
                // which fits a 204 reply.
                respond(error, status, headersOf(HttpHeaders.ContentType, "application/json"))
            }) { install(ContentNegotiation) { json() } },
            "http://127.0.0.1:8787",
        ),
        this,
    )

    @Test
    fun `a close is e-mailed through the report endpoint`() = runBlocking {
        val vm = viewModel(HttpStatusCode.NoContent)
        // RequestEmail must come first: the failure case shows that it sets showEmailDialog and
        // pendingClose, and ConfirmEmail then sends that pending close.
        vm.onIntent(CloseIntent.RequestEmail(close))
        vm.onIntent(CloseIntent.ConfirmEmail("dueno@tienda.mx", "Corte del día"))

        // take(2) suspends until two effects arrive, in this order; the send runs in the
        // runBlocking scope that was handed to the view model.
        assertEquals(listOf(CloseEffect.ShowSnackbar("Corte enviado a dueno@tienda.mx"), CloseEffect.EmailSent), vm.effects.take(2).toList())
        // A successful send resets the state to its defaults, closing the dialog and dropping the
        // pending close.
        assertEquals(CashCloseViewModel.State(), vm.state.value)
        val (path, body) = sent.single()
        assertEquals("/api/v1/reports/cash-close/email", path)
        val json = Json.parseToJsonElement(body).jsonObject
        assertEquals("dueno@tienda.mx", json["email"]!!.jsonPrimitive.content)
        assertEquals("Corte del día", json["comment"]!!.jsonPrimitive.content)
        // The dto goes out as a nested JSON value, so the check matches its serialized text rather
        // than a single field.
        assertTrue("FALTANTE" in json["dto"].toString())
    }

    @Test
    fun `a refused send keeps the dialog open with the reason`() = runBlocking {
        val forbidden = viewModel(HttpStatusCode.Forbidden)
        forbidden.onIntent(CloseIntent.RequestEmail(close))
        forbidden.onIntent(CloseIntent.ConfirmEmail("dueno@tienda.mx", null))
        // A 403 with an empty body maps to a fixed message about the plan, not to any text from
        // the server.
        assertEquals(CloseEffect.ShowError("Tu plan no incluye el envío del corte por correo"), forbidden.effects.take(1).toList().single())
        // The dialog and the pending close survive the failure, so the user can correct the input
        // and confirm again.
        assertEquals(CashCloseViewModel.State(showEmailDialog = true, pendingClose = close), forbidden.state.value)

        // A 400 whose body has a message field is expected to show that message exactly as sent.
        val invalid = viewModel(HttpStatusCode.BadRequest, """{"code":"VALIDATION_ERROR","message":"Correo inválido"}""")
        invalid.onIntent(CloseIntent.RequestEmail(close))
        invalid.onIntent(CloseIntent.ConfirmEmail("x", null))
        assertEquals(CloseEffect.ShowError("Correo inválido"), invalid.effects.take(1).toList().single())
    }
}
