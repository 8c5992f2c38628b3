/*
 * Checks the generated customer and cached price-tier queries against a new SQLite file for each
 * test. The customer checks show that a phone lookup, a text search and a full listing only return
 * rows of the tenant asked for. The price-tier check shows that deleting one product's tiers and
 * inserting new ones leaves the tiers of other products alone.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CustomerAndPriceTierQueriesTest {
    @TempDir
    lateinit var dir: File
    private lateinit var driver: JdbcSqliteDriver
    private lateinit var db: EnaroDb

    @BeforeEach
    fun open() {
        // Each test gets its own database file inside the JUnit temporary directory, so no rows
        // carry over from one test to the next.
        driver = JdbcSqliteDriver("jdbc:sqlite:${File(dir, "enaro.db").absolutePath}")
        // The file starts empty, so the schema has to be created before EnaroDb runs any query on
        // it.
        EnaroDb.Schema.create(driver)
        db = EnaroDb(driver)
    }

    @AfterTest
    fun close() = driver.close()

    @Test
    fun `a stored customer is found by phone and by search text`() {
        val q = db.customerQueries
        // c1 is given a spaced phone and the same digits without spaces, and the phone lookup
        // below passes the unspaced digits.
        q.upsert("c1", "t1", "Ana López", "55 1234 5678", "5512345678", "ana@x.mx", null, 1L,
            "2026-01-01T00:00:00Z", "2026-01-01T00:00:00Z", null)
        q.upsert("c2", "t1", "Beto", null, null, null, null, 1L, "2026-01-02T00:00:00Z", "2026-01-02T00:00:00Z", null)
        q.upsert("c3", "t2", "Ana Otra", null, null, null, null, 1L, "2026-01-02T00:00:00Z", "2026-01-02T00:00:00Z", null)

        assertEquals("c1", q.findByPhone("t1", "5512345678").executeAsOneOrNull()?.id)
        // The same number under tenant t2 finds nothing, so the phone lookup is scoped by tenant.
        assertEquals(null, q.findByPhone("t2", "5512345678").executeAsOneOrNull())
        // Lowercase "ana" finds c1 but not c3 "Ana Otra", because c3 belongs to t2. A query of
        // "1234" can only match c1 through its phone.
        assertEquals(listOf("c1"), q.search("t1", "ana").executeAsList().map { it.id })
        assertEquals(listOf("c1"), q.search("t1", "1234").executeAsList().map { it.id })
        // The listing holds t1's two customers in c1, c2 order and leaves out t2's c3.
        assertEquals(listOf("c1", "c2"), q.selectAll("t1").executeAsList().map { it.id })
    }

    @Test
    fun `deleteByProduct then upsert replaces only that product's tiers`() {
        val q = db.cachedPriceTierQueries
        q.upsert("a1", "p1", 1.0, 9.0, 10.0)
        q.upsert("a2", "p1", 10.0, null, 8.0)
        q.upsert("b1", "p2", 1.0, null, 5.0)

        // This removes a1 and a2, so a3 becomes p1's only tier while p2's b1 survives.
        q.deleteByProduct("p1")
        q.upsert("a3", "p1", 1.0, null, 9.5)

        // The generated row class is compared whole, so all five columns are checked, including
        // the null one.
        assertEquals(listOf(Cached_price_tier("a3", "p1", 1.0, null, 9.5)), q.selectByProduct("p1").executeAsList())
        assertEquals(listOf("b1"), q.selectByProduct("p2").executeAsList().map { it.id })
    }
}
