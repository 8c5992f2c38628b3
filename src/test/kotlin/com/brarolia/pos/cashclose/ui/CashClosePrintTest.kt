/*
 * Checks that a cash-close print request travels from PrintEffectCollector through
 * PrintPreviewViewModel to the ESC/POS printer as a close ticket. A fresh database stores an
 * enabled printer config, which is loaded before the close is emitted. The printer's output
 * streams are kept in memory for inspection, and HTTP is mocked to fail on any request, so nothing
 * leaves the test.
 */
package com.brarolia.pos.cashclose.ui

import androidx.compose.material3.SnackbarHostState
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.cart.CashCloseViewModel.CashCloseEffect
import com.brarolia.pos.core.files.LogoStore
import com.brarolia.pos.core.session.AuthSession
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.postsale.PrintPreviewViewModel
import com.brarolia.pos.printer.service.TicketApiClient
import com.brarolia.pos.printer.service.TicketRepository
import com.brarolia.pos.printing.EscPosTicketPrinter
import com.brarolia.pos.printing.PrinterCashDrawer
import com.brarolia.pos.shared.api.dto.CashRegisterCloseDto
import com.brarolia.pos.shared.api.dto.PrinterConfigDto
import com.brarolia.pos.shared.api.dto.PrinterType
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CashClosePrintTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a close asked to print reaches the printer as the close ticket`() = runBlocking {
        val driver = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath)
        EnaroDb.Schema.create(driver)
        val tickets = TicketRepository(EnaroDb(driver))
        tickets.savePrinterConfig(PrinterConfigDto(enabled = true, type = PrinterType.ETHERNET, address = "127.0.0.1:9100"))
        // Each print opens a new stream, which the printer factory records here; drawer output
        // goes to a stream nobody reads.
        val written = mutableListOf<ByteArrayOutputStream>()
        // The runBlocking scope is passed as the view model's scope, so its print work runs on
        // this test's event loop.
        val print = PrintPreviewViewModel(
            tickets, EscPosTicketPrinter { ByteArrayOutputStream().also(written::add) }, PrinterCashDrawer { ByteArrayOutputStream() },
            LogoStore(), TicketApiClient(HttpClient(MockEngine { error("no HTTP") }), AuthSession(), ""), this,
        )
        print.handleAction(PrintPreviewViewModel.PreviewAction.LoadPrinterConfig)
        // Suspends until the loaded config marks the printer available, so the printer is known
        // before the close is emitted.
        print.stateFlow.first { it.printerAvailable }

        val close = CashRegisterCloseDto(
            "c1", "CC-Ccaja-1-N0001", "t1", "caja-1", "u1", null, "2026-12-16T08:00:00Z", "2026-12-16T20:00:00Z",
            15_000, 14_000, -1_000, 8_000, 0, 23_000, 2, 11_500, null, "2026-12-16T20:00:00Z", 0, 0, 0, 0, 0,
        )
        PrintEffectCollector(SnackbarHostState(), print).emit(CashCloseEffect.PrintSummary(close))

        // Polls every 20 ms, up to 10 seconds, for a written ticket containing the close heading;
        // ISO-8859-1 maps each byte to one character, so the text can be searched among ESC/POS
        // control bytes.
        withTimeout(10_000) {
            while (written.none { "CORTE DE CAJA" in it.toString(Charsets.ISO_8859_1) }) delay(20)
        }
        assertTrue(written.any { "FALTANTE" in it.toString(Charsets.ISO_8859_1) })
        driver.close()
    }
}
