package com.brarolia.pos.sync2

import com.brarolia.pos.db.EnaroDb

/**
 * Helpers compartidos por los caches.
 */
object SyncHelper {

    /** Tipos de comprobante sujetos a folio secuencial. Demás pasan sin tocar secuencia. */
    private val folioTypes = setOf("CC", "INV", "DEV", "MRM", "MOV", "CIN", "PUR", "REC")
    /**
     * The whole folio must match: two or three capital letters, "-C", a non-empty series, "-N",
     * then digits. "INV-C01-N42" gives type INV, series 01, number 42.
     */
    private val folioPattern = Regex("""^([A-Z]{2,3})-C(.+)-N(\d+)$""")

    /** Tenant actual; `null` si no hay tenant. */
    fun getTenantId(db: EnaroDb): String? =
        db.tenantQueries.selectCurrent().executeAsOneOrNull()?.id

    /**
     * ¿Hay un evento local bloqueante en la cola sobre esta entidad? Si lo hay, el caché
     * NO debe pisar la fila: el cambio local todavía no llegó al servidor. Sin tenant
     * no hay bloqueo.
     */
    fun hasBlockingEvents(db: EnaroDb, entityId: String): Boolean {
        // With no current tenant nothing counts as blocking, so server data is applied.
        val tenantId = getTenantId(db) ?: return false
        return db.eventQueueQueries.selectBlockingByEntity(tenantId, entityId).executeAsList().isNotEmpty()
    }

    /**
     * Avanza la secuencia de folio si [folio] tiene el formato `TIPO-C<serie>-N<número>`
     * con un tipo conocido. La llave de la secuencia es `TIPO-<serie>`.
     */
    fun advanceFolio(db: EnaroDb, tenantId: String, folio: String, timestamp: String) {
        // Folios that don't match, have an unknown type, or whose digits overflow Long are skipped
        // silently.
        val m = folioPattern.matchEntire(folio) ?: return
        val (type, suc, numStr) = m.destructured
        if (type !in folioTypes) return
        val number = numStr.toLongOrNull() ?: return
        // The key drops the C and N markers, so "INV-C01-N42" moves key "INV-01" to 42.
        ensureFolioNumber(db, tenantId, "$type-$suc", number, timestamp)
    }

    /** Crea la secuencia [folioKey] con [number], o la sube a [number] si es mayor que la actual. */
    fun ensureFolioNumber(db: EnaroDb, tenantId: String, folioKey: String, number: Long, timestamp: String) {
        val current = db.folioSequenceQueries.selectCurrentNumber(tenantId, folioKey).executeAsOneOrNull()
        if (current == null) {
            db.folioSequenceQueries.insertAt(tenantId, folioKey, number, timestamp)
        } else if (number > current) {
            db.folioSequenceQueries.setNumber(number, timestamp, tenantId, folioKey)
        }
    }
}
