/*
 * Checks SalesReportRepository's figures against the fixed two days of ReportFixture, with filters
 * given as start and end date strings and, where set, a user or category.
 */
package com.brarolia.pos.reports

import com.brarolia.pos.reports.ReportFixture.Companion.D1
import com.brarolia.pos.reports.ReportFixture.Companion.D2
import java.io.File
import kotlin.test.assertEquals
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The sales report queries over two days of sales. */
class SalesReportRepositoryTest {
    @TempDir lateinit var dir: File

    @Test
    fun `sales are totalled and broken down by product, user, register, category and day`() = runTest {
        val repo = SalesReportRepository(ReportFixture(dir).db)
        val both = SalesReportFilters(D1, D2)
        val kpis = repo.getKpis(both)
        // 3000 + 3000 = 6000 over 2 sales gives an average of 3000; the 500 refund is reported
        // apart and not taken from the total.
        assertEquals(listOf(6000L, 2L, 3000L, 500L), listOf(kpis.totalCents, kpis.saleCount.toLong(), kpis.averageTicketCents, kpis.refundsCents))
        assertEquals("Café", kpis.topProductName)
        // Café makes 4500 of the 6000 (75%) and Pan 1500 (25%).
        assertEquals(listOf("Café" to 75.0, "Pan" to 25.0), repo.getSalesByProduct(both, 50, 0).map { it.productName to it.percentage })
        assertEquals(listOf("Ana" to 3000L, "Beto" to 3000L), repo.getSalesByUser(both).map { it.userName to it.totalCents }.sortedBy { it.first })
        // caja-1 took only cash and caja-2 only card.
        assertEquals(listOf(Triple("caja-1", 3000L, 0L), Triple("caja-2", 0L, 3000L)),
            repo.getSalesByRegister(both).map { Triple(it.registerId, it.cashTotalCents, it.cardTotalCents) }.sortedBy { it.first })
        // Bebidas is 3 Café at 1500 = 4500; Panadería is 3 Pan at 500 = 1500, the returned Pan
        // still counted.
        assertEquals(listOf("Bebidas" to 4500L, "Panadería" to 1500L), repo.getSalesByCategory(both).map { it.categoryName to it.totalCents })
        assertEquals(listOf(D1 to 3000L, D2 to 3000L), repo.getSalesTrend(both, SalesTrendPeriod.DAILY).map { it.period to it.totalCents }.sortedBy { it.first })
        assertEquals(setOf("c1", "c2"), repo.getCachedCategories().map { it.id }.toSet())

        // Filters narrow every figure: one day, one user, one category.
        assertEquals(3000L, repo.getKpis(SalesReportFilters(D1, D1)).totalCents)
        // Category c2 leaves only Pan.
        assertEquals(listOf("Pan"), repo.getSalesByProduct(SalesReportFilters(D1, D2, categoryId = "c2"), 50, 0).map { it.productName })
        assertEquals(listOf("Beto"), repo.getSalesByUser(SalesReportFilters(D1, D2, userId = "u2")).map { it.userName })
        // An end before the start finds nothing.
        assertEquals(0L, repo.getKpis(SalesReportFilters(D2, D1)).totalCents)
    }
}
