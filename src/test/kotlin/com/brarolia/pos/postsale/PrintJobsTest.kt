/*
 * Runs PrintPreviewViewModel against a new SQLite file, a loopback TCP server and an HTTP mock
 * engine. The server records every byte sent to the configured Ethernet address, and the mock
 * engine records each request's path and body. Every action goes through act, which waits for all
 * jobs under one SupervisorJob and then for one pass of the single worker thread. That way state,
 * effects and printed output are settled before the assertions. The tests cover sale prints and
 * reprints, preview and retry when printing fails, the cash drawer, e-mail and link sharing,
 * printer discovery, test prints, logos and post-sale settings.
 */
package com.brarolia.pos.postsale

import androidx.compose.runtime.mutableStateOf
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.core.files.LogoStore
import com.brarolia.pos.core.session.AuthSession
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.postsale.PrintPreviewViewModel.PreviewAction
import com.brarolia.pos.postsale.PrintPreviewViewModel.PreviewEffect
import com.brarolia.pos.printer.service.TicketApiClient
import com.brarolia.pos.printer.service.TicketRepository
import com.brarolia.pos.printer.settings.SaveTicketSettings
import com.brarolia.pos.printer.settings.TicketTemplateSettings
import com.brarolia.pos.printing.EscPosTicketPrinter
import com.brarolia.pos.printing.JvmPrintService
import com.brarolia.pos.printing.Printer
import com.brarolia.pos.printing.PrinterCashDrawer
import com.brarolia.pos.printing.PrinterCategory
import com.brarolia.pos.printing.PrinterDiscovery
import com.brarolia.pos.shared.api.dto.LogoPosition
import com.brarolia.pos.shared.api.dto.PaperWidth
import com.brarolia.pos.shared.api.dto.PaymentDto
import com.brarolia.pos.shared.api.dto.PaymentMethod
import com.brarolia.pos.shared.api.dto.PrinterConfigDto
import com.brarolia.pos.shared.api.dto.PrinterType
import com.brarolia.pos.shared.api.dto.SaleDto
import com.brarolia.pos.shared.api.dto.SaleItemDto
import com.brarolia.pos.sync.SqlSaleRepository
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PrintJobsTest {
    @TempDir
    lateinit var dir: File
    private val db by lazy { EnaroDb(JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db")).also { EnaroDb.Schema.create(it) }) }
    private val tickets by lazy { TicketRepository(db) }

    // The receipt printer: a loopback socket keeping what each connection sends.
    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * Each connection that sent something is stored as one string. ISO-8859-1 maps each byte to
     * exactly one char, so control bytes compare exactly.
     */
    private val printed = LinkedBlockingQueue<String>()
    /**
     * Points the printer at the loopback server's port with 58 mm paper.
     */
    private val ethernet = PrinterConfigDto(true, PrinterType.ETHERNET, "127.0.0.1:${socket.localPort}", PaperWidth.MM_58, true, 2)
    // The view model runs on one thread, so its effects are collected in order before each check.
    private val worker = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Every view-model launch is a child of this job, so act can join them. As a SupervisorJob,
     * one failing child does not cancel the others.
     */
    private val job = SupervisorJob()
    private val effects = mutableListOf<PreviewEffect>()
    private val requests = mutableListOf<Pair<String, String>>()
    /**
     * The mock engine reads this at request time, so changing it affects only later requests.
     */
    private var backendStatus = HttpStatusCode.OK

    init {
        // As a daemon the thread does not keep the JVM alive. Once stop closes the socket, accept
        // throws and the loop ends.
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                // readBytes returns only when the client closes its side, so each printed ticket
                // arrives as one whole string.
                client.use { it.getInputStream().readBytes() }.takeIf { it.isNotEmpty() }?.let { printed.add(String(it, Charsets.ISO_8859_1)) }
            }
        }
    }

    @AfterEach
    fun stop() {
        // Closing the socket ends the accept loop. Closing the worker shuts its executor down.
        socket.close()
        worker.close()
    }

    /**
     * Saves a completed sale of 2 × 1500 = 3000 cents with a single cash payment.
     */
    private fun sale(id: String, folio: String) = SqlSaleRepository(db).save(
        SaleDto(
            id, folio, "t1", "t1", "caja-1", "u1", "COMPLETED",
            listOf(SaleItemDto("$id-1", "p1", "Refresco 600ml", "SKU-1", "PIEZA", "PIEZA", 2.0, 2.0, 1500, 3000)),
            listOf(PaymentDto("$id-p", PaymentMethod.CASH, 3000)), 3000, 0, 3000, 2000, "2026-12-16T18:00:00Z",
        ),
    )

    // Answers as the stand-in backend: 204 for an e-mail, a link for a share, an ErrorResponse otherwise.
    private fun vm(printer: Printer = EscPosTicketPrinter()): PrintPreviewViewModel {
        // user.home is moved into the temp directory, so the logo file lands under .enaro there,
        // where the setup test looks for it.
        System.setProperty("user.home", dir.path)
        val http = HttpClient(MockEngine { req ->
            requests += req.url.encodedPath to (req.body as TextContent).text
            val json = headersOf(HttpHeaders.ContentType, "application/json")
            when {
                backendStatus != HttpStatusCode.OK -> respond("""{"code":"FORBIDDEN","message":"no"}""", backendStatus, json)
                req.url.encodedPath.endsWith("share-link") -> respond("""{"url":"http://127.0.0.1:8787/t/abc"}""", HttpStatusCode.OK, json)
                else -> respond("", HttpStatusCode.NoContent)
            }
        }) { install(ContentNegotiation) { json() } }
        // Discovery reports two services, of which the setup test expects only the receipt printer
        // to be listed.
        val discovery = PrinterDiscovery({ listOf(JvmPrintService("EPSON TM-T20II Receipt", null), JvmPrintService("Fax", null)) })
        return PrintPreviewViewModel(
            tickets, printer, PrinterCashDrawer(), LogoStore(), TicketApiClient(http, AuthSession(), "http://127.0.0.1:8787"),
            CoroutineScope(worker + job), discovery,
        ).also { vm -> CoroutineScope(worker).launch(start = CoroutineStart.UNDISPATCHED) { vm.effectFlow.collect { effects += it } } }
    }

    private fun PrintPreviewViewModel.act(vararg actions: PreviewAction) = actions.forEach {
        handleAction(it)
        // After the children finish, the empty withContext waits behind anything already queued on
        // the single worker thread.
        runBlocking { job.children.toList().joinAll(); withContext(worker) {} }
    }

    /**
     * Waits up to five seconds for a print; if none arrives, the !! fails the test.
     */
    private fun next(): String = printed.poll(5, TimeUnit.SECONDS)!!

    @Test
    fun `a sale prints on the Ethernet printer at 58 mm after the drawer pulse, and a reprint takes the new footer and 80 mm`() {
        sale("s1", "SF-Ccaja-1-N0001")
        val vm = vm()
        // The config is saved before printing, in the same act call.
        vm.act(PreviewAction.SavePrinterConfig(ethernet), PreviewAction.PrintTicket("s1"))
        assertEquals(ethernet, tickets.getPrinterConfig())
        val first = next()
        // The sale print begins with the drawer pulse bytes.
        assertTrue(first.startsWith("\u001Bp\u0000\u0019\u00FA"))
        listOf("Folio: SF-Ccaja-1-N0001", "Refresco 600ml", "TOTAL:", "$30.00", "Recibido:", "$50.00", "Cambio:", "$20.00", "Gracias por su compra!")
            .forEach { assertTrue(it in first, it) }
        // At 58 mm the separator is exactly 32 dashes, never 33.
        assertTrue("-".repeat(32) in first && "-".repeat(33) !in first)
        assertTrue(PreviewEffect.PrintSuccess in effects)

        val template = mutableStateOf(TicketTemplateSettings("", "", "", "", false))
        val postSale = mutableStateOf(PostSaleConfig())
        val settings = TicketTemplateSettings("Abarrotes Lupita", "Centro", "Av. Juárez 10", "Vuelva pronto", true)
        runBlocking {
            // Saves the template with 80 mm paper, then waits just as act does.
            SaveTicketSettings(tickets, settings, PostSaleConfig(), vm, ethernet.copy(paperWidth = PaperWidth.MM_80), template, postSale).run()
            job.children.toList().joinAll()
            withContext(worker) {}
        }
        // F3 reprints the sale that the view model last printed.
        vm.act(PreviewAction.Reprint(vm.stateFlow.value.printErrorSaleId!!))
        val again = next()
        // At 80 mm the separator grows to 48 dashes, and the new header and footer appear.
        listOf("*** REIMPRESION ***", "Abarrotes Lupita", "Vuelva pronto", "SKU: SKU-1", "-".repeat(48)).forEach { assertTrue(it in again, it) }
        // The reprint does not open the drawer.
        assertFalse(again.startsWith("\u001Bp"))
        assertEquals(settings, template.value)
    }

    @Test
    fun `without a printer the ticket is previewed, a failing printer is tried three times, then the retry prints`() {
        sale("s1", "SF-1")
        val out = ByteArrayOutputStream()
        var failing = false
        // The printer writes to whatever stream the lambda returns, and the lambda throws while
        // failing is true.
        val vm = vm(EscPosTicketPrinter { if (failing) throw IOException("Sin papel") else out })
        vm.act(PreviewAction.PrintTicket("s1"))
        // No printer is configured yet, so printing shows a preview of the ticket instead.
        assertTrue(vm.stateFlow.value.showPreview)
        assertEquals("SF-1", vm.stateFlow.value.currentTicket?.folio)
        vm.act(PreviewAction.DismissPreview, PreviewAction.SavePrinterConfig(PrinterConfigDto(true, PrinterType.USB, "Caja")))

        failing = true
        vm.act(PreviewAction.PrintTicket("s1"))
        assertTrue(vm.stateFlow.value.showPrintError)
        // The printer was tried three times before the error was shown.
        assertEquals(3, vm.stateFlow.value.retryCount)
        assertTrue("Sin papel" in vm.stateFlow.value.printErrorMessage)
        failing = false
        vm.act(PreviewAction.RetryPrint)
        assertFalse(vm.stateFlow.value.showPrintError)
        assertTrue("Folio: SF-1" in out.toString(Charsets.ISO_8859_1))
        // The retried sale print still opens the drawer.
        assertTrue(out.toString(Charsets.ISO_8859_1).startsWith("\u001Bp"))
    }

    @Test
    fun `the drawer opens on demand on its pin, and a drawer that can't be reached is reported`() {
        val vm = vm()
        // An on-demand pulse arrives on its own connection, and its bytes differ from the sale
        // print's pulse because of the pin setting.
        vm.act(PreviewAction.OpenDrawer(ethernet.copy(drawerPin = 5)))
        assertEquals("\u001Bp\u0001\u0019\u00FA", next())
        vm.act(PreviewAction.OpenDrawer(PrinterConfigDto(true, PrinterType.USB, "No existe")))
        // There is only one snackbar, from the Ethernet drawer that did open.
        assertEquals(listOf("Cajon abierto"), effects.filterIsInstance<PreviewEffect.ShowSnackbar>().map { it.message })
        assertTrue(effects.filterIsInstance<PreviewEffect.ShowError>().single().message.startsWith("No se pudo abrir el cajon"))
    }

    @Test
    fun `a ticket is e-mailed and shared by a WhatsApp link, a bad phone and a plan without sending are refused`() {
        sale("s1", "SF-1")
        val vm = vm()
        // Both sends go in one act call, so the e-mail request is recorded first and the
        // share-link request second.
        vm.act(PreviewAction.SendByEmail("s1", "ana@example.com", "Ana"), PreviewAction.SendByWhatsApp("s1", "55 1234 5678"))
        val (path, body) = requests.first()
        assertEquals("/api/v1/tickets/email", path)
        // With no ticket settings saved, the store name sent is "Mi Negocio".
        listOf("\"email\":\"ana@example.com\"", "\"customerName\":\"Ana\"", "\"storeName\":\"Mi Negocio\"", "\"folio\":\"SF-1\"").forEach { assertTrue(it in body, it) }
        assertTrue(PreviewEffect.EmailSent in effects)
        assertEquals("/api/v1/tickets/share-link", requests[1].first)
        val url = effects.filterIsInstance<PreviewEffect.OpenUrl>().single().url
        // The ten digits gain a 52 prefix, and the returned link appears URL-encoded in the
        // message text.
        assertTrue(url.startsWith("https://wa.me/525512345678?text=") && "127.0.0.1%3A8787%2Ft%2Fabc" in url, url)

        // Three digits is refused with the 10-digit message.
        vm.act(PreviewAction.SendByWhatsApp("s1", "123"))
        backendStatus = HttpStatusCode.Forbidden
        // The 403 answer is reported as the plan lacking ticket sending.
        vm.act(PreviewAction.SendByEmail("s1", "ana@example.com"))
        assertEquals(
            listOf("Teléfono inválido: se requieren 10 dígitos", "Tu plan no incluye envío de tickets"),
            effects.filterIsInstance<PreviewEffect.ShowError>().map { it.message },
        )
        // The sending flag is cleared after the failed send.
        assertFalse(vm.stateFlow.value.sendingEmail)
    }

    @Test
    fun `printer setup lists thermal printers, test-prints a sample, and keeps the logo and post-sale choices`() {
        val vm = vm()
        vm.act(PreviewAction.DiscoverPrinters(PrinterType.USB))
        // Only the receipt printer is listed, as THERMAL, and "Fax" is left out.
        assertEquals(listOf("EPSON TM-T20II Receipt" to PrinterCategory.THERMAL), vm.stateFlow.value.discoveredPrinters?.map { it.label to it.kind })
        vm.act(PreviewAction.SavePrinterConfig(ethernet), PreviewAction.TestPrint("Lupita", "Centro", "Juárez 10", "Gracias", false))
        val sample = next()
        assertTrue(listOf("Lupita", "TEST-001", "Producto de prueba").all { it in sample })

        // A 700 × 100 PNG whose top row is red; the logo warning it produces has two lines.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(700, 100, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 700) setRGB(x, 0, 0xFF0000) }, "png", it) }
        vm.act(PreviewAction.PrintImage(png.toByteArray(), "png"), PreviewAction.SetLogoPosition(LogoPosition.RIGHT))
        assertEquals("ticket-logo.png", tickets.getLogoConfig().fileName)
        assertEquals(LogoPosition.RIGHT, tickets.getLogoConfig().position)
        assertEquals(2, vm.stateFlow.value.logoWarning?.lines()?.size)
        assertTrue(File(dir, ".enaro/ticket-logo.png").exists())
        vm.act(PreviewAction.RemoveLogo)
        // RemoveLogo both disables the logo config and deletes the stored file.
        assertFalse(tickets.getLogoConfig().enabled || File(dir, ".enaro/ticket-logo.png").exists())
        assertNull(vm.stateFlow.value.logoPayload)

        tickets.setCurrentState(PostSaleConfig(PostSaleMode.DIALOG, offerPrint = true, offerDrawer = false, offerEmail = true, offerWhatsApp = false))
        // The post-sale config reads back with the same mode and offer flags it was saved with.
        assertEquals(PostSaleConfig(PostSaleMode.DIALOG, true, false, true, false), tickets.currentState())
    }
}
