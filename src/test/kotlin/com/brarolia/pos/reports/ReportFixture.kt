/*
 * Builds a report database with raw SQL instead of the app's repositories, so every row and amount
 * is fixed by the statements here. The driver creates the schema, init seeds categories, products,
 * category links and users, then writes two sales and one return, and tests read everything
 * through db. sale() derives each total from its lines and writes one payment for that whole
 * total, and at() stores times as instants of the machine's default time zone, noon by default.
 */
package com.brarolia.pos.reports

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.db.EnaroDb
import java.io.File
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

/**
 * A real SQLite file with two categories, two products, two cashiers and sales over two days:
 * D1 Ana sells 2 Café (3000, cash, caja-1); D2 Beto sells 1 Café + 3 Pan (3000, card, caja-2),
 * and 500 of it is refunded the same day.
 */
internal class ReportFixture(dir: File) {
    val driver = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath).also { EnaroDb.Schema.create(it) }
    val db = EnaroDb(driver)

    /**
     * Runs a statement as given, with no identifier and no bound parameters.
     */
    fun sql(s: String) = driver.execute(null, s, 0)

    /** An instant at [hour] local time of [day], as stored by the app. */
    fun at(day: String, hour: Int = 12) = LocalDateTime.parse("${day}T%02d:00:00".format(hour)).toInstant(TimeZone.currentSystemDefault()).toString()

    fun sale(id: String, day: String, user: String, register: String, method: String, vararg lines: Triple<String, Double, Long>) {
        // Each line adds quantity × price cut to a whole number of cents: for s2, 1 × 1500 + 3 ×
        // 500 = 3000.
        val total = lines.sumOf { (it.second * it.third).toLong() }
        // Subtotal and total are the same, so no discount is stored.
        sql("INSERT INTO sale(id, folio, tenant_id, branch_id, register_id, user_id, subtotal_cents, total_cents, created_at) " +
            "VALUES ('$id', 'F-$id', 't1', 'b1', '$register', '$user', $total, $total, '${at(day)}')")
        // Line ids are the sale id plus the line index, so s2's Pan line is 's2-1'.
        lines.forEachIndexed { i, (p, qty, price) ->
            sql("INSERT INTO sale_item(id, sale_id, product_id, product_name, sku, base_unit, selected_unit, quantity, quantity_in_base, " +
                "unit_price_cents, line_total_cents) VALUES ('$id-$i', '$id', '$p', '${NAMES[p]}', 'SKU-$p', 'PIEZA', 'PIEZA', $qty, $qty, $price, ${(qty * price).toLong()})")
        }
        // One payment per sale for its full total, in the given method.
        sql("INSERT INTO payment(id, sale_id, method, amount_cents, created_at) VALUES ('$id-p', '$id', '$method', $total, '${at(day)}')")
    }

    init {
        sql("INSERT INTO cached_category(id, name, updated_at) VALUES ('c1', 'Bebidas', 'x'), ('c2', 'Panadería', 'x')")
        NAMES.forEach { (id, name) -> sql("INSERT INTO cached_product(id, name, sku, base_unit, updated_at) VALUES ('$id', '$name', 'SKU-$id', 'PIEZA', 'x')") }
        sql("INSERT INTO cached_product_category(product_id, category_id) VALUES ('p1', 'c1'), ('p2', 'c2')")
        sql("INSERT INTO cached_user(id, name, email, role_id, role_name) VALUES ('u1', 'Ana', 'a@x', 'r', 'Admin'), ('u2', 'Beto', 'b@x', 'r', 'Cajero')")
        sale("s1", D1, "u1", "caja-1", "CASH", Triple("p1", 2.0, 1500L))
        sale("s2", D2, "u2", "caja-2", "CARD", Triple("p1", 1.0, 1500L), Triple("p2", 3.0, 500L))
        sql("INSERT INTO sale_return(id, folio, sale_id, sale_folio, tenant_id, branch_id, register_id, user_id, refund_method, " +
            "refund_amount_cents, reason_category, reason, created_at) VALUES ('r1', 'DEV-1', 's2', 'F-s2', 't1', 'b1', 'caja-2', 'u2', 'CASH', 500, 'DEFECTIVE', 'Dañado', '${at(D2, 13)}')")
        // Marks one Pan on 's2-1' returned, matching the 500 refund for one Pan at 500.
        sql("UPDATE sale_item SET quantity_returned = 1 WHERE id = 's2-1'")
    }

    companion object {
        const val D1 = "2024-03-01"
        const val D2 = "2024-03-02"
        val NAMES = mapOf("p1" to "Café", "p2" to "Pan")
    }
}
