package com.brarolia.pos.core.db

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.brarolia.pos.core.binding.DeviceCode
import com.brarolia.pos.db.EnaroDb
import kotlinx.datetime.Clock

/**
 * Aplica migraciones idempotentes (`ALTER TABLE ADD COLUMN`) sobre bases existentes
 * y luego ejecuta `Schema.create` para crear tablas nuevas.
 *
 * Cada entrada de [tableColumns] agrega una columna nueva con su definición.
 * Si la columna ya existe, el [migrate] la salta.
 */
object SchemaMigrator {

    /**
     * Columnas añadidas tras la creación inicial del schema, agrupadas por tabla.
     *
     * Cada [TableColumns] mapea la tabla a un [Map] de `nombre → definición`.
     * El orden dentro del map se respeta en el ALTER (LinkedHashMap).
     */
    private val tableColumns = listOf(
        // Tabla canónica de columnas extra. Agregar nuevas columnas aquí en orden cronológico.
        // Formato: TableColumns(table, mapOf("column_name" to "TYPE [NOT NULL] [DEFAULT x]"))
        TableColumns(
            table = "sale_item",
            columns = linkedMapOf(
                // Promoción aplicada a la línea, su nombre y el descuento de la línea en centavos.
                "promotion_id" to "TEXT",
                "promotion_name" to "TEXT",
                "line_discount_cents" to "INTEGER NOT NULL DEFAULT 0",
                // Escalón de precio que aplicó, o null.
                "tier_applied" to "TEXT",
            )
        ),
        TableColumns(
            table = "event_queue",
            columns = linkedMapOf(
                // Tenant al que pertenece el evento del outbox.
                "tenant_id" to "TEXT NOT NULL DEFAULT ''",
                // Entidad del evento y si el evento es de creación.
                "entity_id" to "TEXT",
                "is_create" to "INTEGER NOT NULL DEFAULT 0",
            )
        ),
        TableColumns(
            table = "cash_register_close",
            columns = linkedMapOf(
                // Cierre de caja: desglose de reembolsos por medio de pago.
                "refunds_cash_total_cents" to "INTEGER NOT NULL DEFAULT 0",
                "refunds_card_total_cents" to "INTEGER NOT NULL DEFAULT 0",
                "refunds_transfer_total_cents" to "INTEGER NOT NULL DEFAULT 0",
                "refunds_count" to "INTEGER NOT NULL DEFAULT 0",
            )
        ),
        TableColumns(
            table = "sale",
            columns = linkedMapOf(
                // Cliente ligado a la venta.
                "customer_id" to "TEXT",
            )
        ),
        TableColumns(
            table = "cash_register_close",
            columns = linkedMapOf(
                // Fondo con el que se abrió el turno (centavos), el turno y la fecha de negocio.
                "opening_fund_cents" to "INTEGER NOT NULL DEFAULT 0",
                "shift_id" to "TEXT",
                "business_date" to "TEXT",
            )
        ),
        TableColumns(
            table = "cached_product",
            columns = linkedMapOf(
                // Datos extra del producto.
                "extra_data" to "TEXT",
            )
        ),
        TableColumns(
            table = "auth_token",
            columns = linkedMapOf(
                // Versión de la lista de permisos del token.
                "perms_version" to "TEXT NOT NULL DEFAULT ''",
            )
        ),
        TableColumns(
            table = "cart",
            columns = linkedMapOf(
                // Carritos multi-slot: las filas viejas caen en el slot 1 por el DEFAULT.
                // customer_id: cliente del carrito.
                "slot" to "INTEGER NOT NULL DEFAULT 1",
                "customer_id" to "TEXT",
            )
        ),
    )

    /**
     * Tablas cuyo `register_id` se reetiqueta del id por defecto `caja-1` al id de caja
     * de esta máquina. Sólo se tocan filas con `caja-1`; corre en toda apertura.
     */
    private val registerScopedTables = listOf(
        "sale",
        "sale_return",
        "cash_register_close",
        "caja_shift",
        "cart",
        "day_seal",
    )

    /**
     * Runs on every open, so every step here must be a no-op the second time.
     */
    fun migrate(driver: SqlDriver) {
        tableColumns.forEach { entry ->
            val existing = columnNames(driver, entry.table)
            if (existing.isEmpty()) return@forEach // tabla aún no existe — create se encarga
            entry.columns.forEach { (column, definition) ->
                if (column !in existing) {
                    // SQLite rejects ADD COLUMN ... NOT NULL without a non-null DEFAULT, so every
                    // NOT NULL definition in tableColumns carries one.
                    driver.execute(
                        identifier = null,
                        sql = "ALTER TABLE ${entry.table} ADD COLUMN $column $definition",
                        parameters = 0
                    )
                }
            }
        }
        // Tablas nuevas definidas en el .sq.
        EnaroDb.Schema.create(driver)
        // Backfill de nombres de producto en líneas de compra desde la copia local del catálogo.
        try {
            // Fills only blank names or names equal to product_id. EXISTS keeps rows without a
            // catalog match, or with a blank catalog name, from being set to NULL or blank.
            driver.execute(
                identifier = null,
                sql = """
                    UPDATE purchase_item
                       SET product_name = (SELECT p.name FROM cached_product p WHERE p.id = purchase_item.product_id)
                     WHERE (product_name IS NULL OR TRIM(product_name) = '' OR product_name = product_id)
                       AND EXISTS (SELECT 1 FROM cached_product p
                                    WHERE p.id = purchase_item.product_id AND TRIM(p.name) <> '')
                """.trimIndent(),
                parameters = 0
            )
            // El mismo backfill para el sku.
            driver.execute(
                identifier = null,
                sql = """
                    UPDATE purchase_item
                       SET sku = (SELECT p.sku FROM cached_product p WHERE p.id = purchase_item.product_id)
                     WHERE (sku IS NULL OR TRIM(sku) = '')
                       AND EXISTS (SELECT 1 FROM cached_product p
                                    WHERE p.id = purchase_item.product_id AND TRIM(p.sku) <> '')
                """.trimIndent(),
                parameters = 0
            )
        } catch (_: Throwable) { /* best-effort: los fallos del backfill se ignoran */ }
        // ── Etiqueta de caja ──────────────────────────────────────────────────────────
        // Un fallo de la reetiqueta no aborta la migración: se registra en app_metadata y se sigue.
        runCatching {
            // Steps 1 and 2 key on 'caja-1' rows and must run before step 3 relabels them.
            val driverId = DeviceCode.codeFor(EnaroDb(driver))
            if (driverId == "caja-1") return@runCatching // nada que reetiquetar

            // 1) Turnos OPEN bajo 'caja-1' se cierran si esta caja ya tiene uno abierto en el
            //    mismo tenant.
            if ("register_id" in columnNames(driver, "caja_shift")) {
                // Without this, step 3 would leave two OPEN shifts for this register in one
                // tenant. An existing closed_at is kept.
                driver.execute(
                    identifier = null,
                    sql = """
                        UPDATE caja_shift
                           SET status = 'CLOSED', closed_at = COALESCE(closed_at, ?), updated_at = ?
                         WHERE register_id = ? AND status = 'OPEN'
                           AND EXISTS (
                               SELECT 1 FROM caja_shift propio
                                WHERE propio.tenant_id = caja_shift.tenant_id
                                  AND propio.register_id = ? AND propio.status = 'OPEN')
                    """.trimIndent(),
                    parameters = 4,
                ) {
                    val now = Clock.System.now().toString()
                    bindString(0, now); bindString(1, now)
                    bindString(2, "caja-1")
                    bindString(3, driverId)
                }
            }

            // 2) Sellos bajo 'caja-1' se borran si esta caja ya selló ese mismo día.
            if ("register_id" in columnNames(driver, "day_seal")) {
                // Without this, step 3 would leave two seals for the same business_date and
                // register.
                driver.execute(
                    identifier = null,
                    sql = """
                        DELETE FROM day_seal
                         WHERE register_id = ?
                           AND EXISTS (
                               SELECT 1 FROM day_seal propio
                                WHERE propio.business_date = day_seal.business_date
                                  AND propio.register_id = ?)
                    """.trimIndent(),
                    parameters = 2,
                ) { bindString(0, "caja-1"); bindString(1, driverId) }
            }

            // 3) Historial: etiqueta verdadera.
            registerScopedTables.forEach { table ->
                if ("register_id" in columnNames(driver, table)) {
                    // The table name is interpolated only from the fixed registerScopedTables
                    // list.
                    driver.execute(
                        identifier = null,
                        sql = "UPDATE $table SET register_id = ? WHERE register_id = ?",
                        parameters = 2,
                    ) { bindString(0, driverId); bindString(1, "caja-1") }
                }
            }
            // 4) Eventos aún no enviados: el payload lleva la etiqueta por valor.
            driver.execute(
                identifier = null,
                sql = "UPDATE event_queue SET payload = REPLACE(payload, ?, ?) " +
                    "WHERE status <> 'SENT' AND payload LIKE ?",
                parameters = 3,
            ) {
                // Matches only the exact text "registerId":"caja-1" with no spaces. LIKE
                // pre-filters the rows, and SENT events keep their original payload.
                bindString(0, "\"registerId\":\"caja-1\"")
                bindString(1, "\"registerId\":\"$driverId\"")
                bindString(2, "%\"registerId\":\"caja-1\"%")
            }
            // 5) Folios: cada contador de 'caja-1' (o '...-caja-1') pasa al id verdadero sin
            //    retroceder el número y se borra la fila vieja.
            val candidates = mutableListOf<Triple<String, String, Long>>()
            driver.executeQuery(
                identifier = null,
                sql = "SELECT branch_id, register_id, last_number FROM folio_sequence " +
                    "WHERE register_id = ? OR register_id LIKE ?",
                mapper = { cursor ->
                    while (cursor.next().value) {
                        // Rows with a null branch or register are skipped, and a null last_number
                        // counts as 0.
                        val branchId = cursor.getString(0) ?: continue
                        val registerId = cursor.getString(1) ?: continue
                        candidates += Triple(branchId, registerId, cursor.getLong(2) ?: 0L)
                    }
                    QueryResult.Value(Unit)
                },
                parameters = 2,
            ) { bindString(0, "caja-1"); bindString(1, "%-caja-1") }
            candidates.forEach { (branchId, registerId, lastNumber) ->
                // Se reemplaza el sufijo "caja-1" (6 caracteres) por el id verdadero.
                val newRegisterId = registerId.dropLast(6) + driverId
                // INSERT OR IGNORE creates the row if missing, and the UPDATE below only raises
                // it. With old 120 and existing new 80 the result is 120. An existing 150 stays
                // 150.
                driver.execute(
                    identifier = null,
                    sql = "INSERT OR IGNORE INTO folio_sequence(branch_id, register_id, last_number, updated_at) " +
                        "VALUES (?, ?, ?, ?)",
                    parameters = 4,
                ) {
                    bindString(0, branchId); bindString(1, newRegisterId)
                    bindLong(2, lastNumber); bindString(3, Clock.System.now().toString())
                }
                driver.execute(
                    identifier = null,
                    sql = "UPDATE folio_sequence SET last_number = ? " +
                        "WHERE branch_id = ? AND register_id = ? AND last_number < ?",
                    parameters = 4,
                ) {
                    bindLong(0, lastNumber); bindString(1, branchId)
                    bindString(2, newRegisterId); bindLong(3, lastNumber)
                }
                // The old row is deleted last, so a rerun finds no candidates.
                driver.execute(
                    identifier = null,
                    sql = "DELETE FROM folio_sequence WHERE branch_id = ? AND register_id = ?",
                    parameters = 2,
                ) { bindString(0, branchId); bindString(1, registerId) }
            }
        }.onFailure { e ->
            // Registrado y a seguir: la reetiqueta es reparación, no una compuerta de apertura.
            driver.execute(
                identifier = null,
                sql = "INSERT OR REPLACE INTO app_metadata(key, value) VALUES (?, ?)",
                parameters = 2,
            ) {
                bindString(0, "migration.relabel_register_failed")
                // The same key is replaced on each failure, so only the latest is kept, with its
                // message cut to 300 characters.
                bindString(1, "${Clock.System.now()} · ${e.message.orEmpty().take(300)}")
            }
        }
    }

    private fun columnNames(driver: SqlDriver, table: String): Set<String> {
        val names = linkedSetOf<String>()
        driver.executeQuery(
            identifier = null,
            sql = "PRAGMA table_info($table)",
            mapper = { cursor ->
                while (cursor.next().value) {
                    cursor.getString(1)?.let(names::add)
                }
                QueryResult.Value(Unit)
            },
            parameters = 0
        )
        return names
    }

    /**
     * The same table may appear in several entries. Each one is checked against the live columns
     * independently.
     */
    private data class TableColumns(
        val table: String,
        val columns: Map<String, String>,
    )
}
