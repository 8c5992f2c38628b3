/*
 * Builds the Home dashboard service over a report fixture that holds one card sale today and one
 * cash sale exactly seven days earlier. Every repository in it reads the same SQLite database. The
 * sign-in view model sits on an auth repository whose HTTP client gets an error for every call.
 * One DAY load then checks the totals, the change against the week before, the top products, the
 * payment rows, the card commission and the locked profit. A WEEK load checks that the older sale
 * falls outside that period.
 */
package com.brarolia.pos.home.data

import com.brarolia.pos.abc.DateRanges
import com.brarolia.pos.auth.api.AuthRepository
import com.brarolia.pos.auth.model.LoginFormValidator
import com.brarolia.pos.auth.model.LoginViewModel
import com.brarolia.pos.auth.model.RegisterFormValidator
import com.brarolia.pos.core.binding.LocalDataWiper
import com.brarolia.pos.core.binding.TenantBinding
import com.brarolia.pos.core.license.LicenseVerifier
import com.brarolia.pos.core.session.AuthSession
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import com.brarolia.pos.core.binding.DeviceCode
import com.brarolia.pos.core.binding.DeviceInstallationId
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.dashboard.Period
import com.brarolia.pos.dashboard.TopProduct
import com.brarolia.pos.inventory.InventoryRepository
import com.brarolia.pos.reports.DashboardStatsRepository
import com.brarolia.pos.reports.ProfitReportRepository
import com.brarolia.pos.reports.ReportFixture
import com.brarolia.pos.reports.SalesReportRepository
import com.brarolia.pos.sync.DocumentNumberGenerator
import com.brarolia.pos.sync.SqlCashRegisterCloseRepository
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The Home figures read from the sales in SQLite, on the free plan and with no one signed in. */
class SalesDashboardServiceTest {
    @Test
    fun `today is compared with the same day a week back, with top products, payment mix and a locked profit`(@TempDir dir: File) = runTest {
        val f = ReportFixture(dir)
        val today = DateRanges.today()
        // Today's single ticket is 2 × 1500 + 1 × 500 = 3500 cents, paid by card.
        f.sale("t1", today.toString(), "u1", "caja-1", "CARD", Triple("p1", 2.0, 1500L), Triple("p2", 1.0, 500L))
        // This is the comparison sale: 5 × 500 = 2500 cents in cash, dated today minus seven days.
        f.sale("w1", LocalDate.fromEpochDays(today.toEpochDays() - 7).toString(), "u1", "caja-1", "CASH", Triple("p2", 5.0, 500L))
        val db = f.db
        // Every request through this client is answered with 503 Service Unavailable.
        val auth = AuthRepository(HttpClient(MockEngine { respondError(HttpStatusCode.ServiceUnavailable) }), db, AuthSession(), LicenseProvider(db),
            LicenseVerifier(), "http://stub", TenantBinding(db), LocalDataWiper(db, null))
        // backgroundScope is cancelled when runTest finishes, so the view model's coroutines end
        // with the test.
        val login = LoginViewModel(auth, RegisterFormValidator(), LoginFormValidator(), TenantBinding(db), backgroundScope)
        val service = SalesDashboardService(
            DashboardStatsRepository(db), SalesReportRepository(db), ProfitReportRepository(db), InventoryRepository(db, DocumentNumberGenerator(db)),
            SqlCashRegisterCloseRepository(db), login, LicenseProvider(db), DeviceCode(DeviceInstallationId(db)),
        )

        val data = service.loadDashboard(Period.DAY)
        assertEquals(3500L to 1, data.hero.salesCents to data.hero.ticketCount)
        // The change is (3500 − 2500) / 2500 = 40 percent.
        assertEquals(40.0, data.hero.deltaPct)
        // p1 sold 2 units for 2 × 1500 = 3000 cents, so it ranks ahead of p2 with 1 unit for 500.
        assertEquals(listOf(TopProduct("Café", 2.0, 3000), TopProduct("Pan", 1.0, 500)), data.topProducts)
        // Only one of the three payment rows holds money, namely today's 3500-cent card sale. Last
        // week's cash sale is outside the DAY period.
        assertEquals(listOf(0L, 3500L, 0L), data.payments.rows.map { it.amountCents })
        // 126 cents is 3.6 percent of the 3500 taken by card.
        assertEquals(126L, data.payments.cardCommissionCents)
        assertTrue(data.profit.locked)
        // WEEK is today and the six days before, so the sale a week back is not counted.
        assertEquals(listOf("Café", "Pan"), service.loadTopProductsForPeriod(Period.WEEK).map { it.name })
    }
}
