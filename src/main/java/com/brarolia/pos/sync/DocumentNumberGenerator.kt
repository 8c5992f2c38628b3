/*
 * Builds document numbers by reading and advancing a counter row in folioSequenceQueries, keyed by
 * tenant and a sequence key, inside one database transaction. Each public generator pairs a
 * printed type prefix with a sequence key. The sales folio uses the bare deviceId as its key, and
 * every other type adds its type code, such as INV- or CC-, so the types do not share a counter. A
 * missing row is created, and the first number it yields is 1.
 */
package com.brarolia.pos.sync

import com.brarolia.pos.db.EnaroDb
import kotlinx.datetime.Clock

/**
 * Genera números de documento por tenant y sucursal usando secuencias
 * guardadas en la base de datos, dentro de una transacción.
 *
 * Formato:
 *   [TIPO]-C[CODIGO]-N[SECUENCIA, mínimo 4 dígitos]
 *   Ejemplo: SF-C001-N0001
 */
class DocumentNumberGenerator(private val db: EnaroDb) {

    fun generateSalesFolio(tenantId: String, deviceId: String): String {
        val prefix = "SF-C$deviceId-N"
        // The timestamp is taken before the transaction and passed to insertStart or increment.
        val now = Clock.System.now().toString()
        // The read and the update run in one transaction, so they are committed together.
        val number = db.transactionWithResult {
            // The key is the bare deviceId, while the other types put a type code in front of it.
            nextFolioNumber(tenantId, deviceId, now)
        }
        // padStart only widens. 7 becomes 0007, and 12345 stays 12345.
        return "$prefix${number.toString().padStart(4, '0')}"
    }

    fun generateCreditCardReceipt(tenantId: String, deviceId: String): String {
        val prefix = "CC-C$deviceId-N"
        val sequenceKey = "CC-$deviceId"
        val now = Clock.System.now().toString()
        val number = db.transactionWithResult {
            nextCreditCardNumber(tenantId, sequenceKey, now)
        }
        return "$prefix${number.toString().padStart(4, '0')}"
    }

    fun generateInvoiceNumber(tenantId: String, deviceId: String): String {
        val prefix = "INV-C$deviceId-N"
        return "$prefix${nextPaddedSequence(tenantId, "INV-$deviceId")}"
    }

    fun generateDeviceNumber(tenantId: String, deviceId: String): String {
        val prefix = "DEV-C$deviceId-N"
        return "$prefix${nextPaddedSequence(tenantId, "DEV-$deviceId")}"
    }

    fun generateMrmNumber(tenantId: String, deviceId: String): String {
        val prefix = "MRM-C$deviceId-N"
        return "$prefix${nextPaddedSequence(tenantId, "MRM-$deviceId")}"
    }

    fun generateCashInNumber(tenantId: String, deviceId: String): String {
        val prefix = "CIN-C$deviceId-N"
        return "$prefix${nextPaddedSequence(tenantId, "CIN-$deviceId")}"
    }

    fun generatePurchaseNumber(tenantId: String, deviceId: String): String {
        val prefix = "PUR-C$deviceId-N"
        return "$prefix${nextPaddedSequence(tenantId, "PUR-$deviceId")}"
    }

    fun generateReceiptNumber(tenantId: String, deviceId: String): String {
        val prefix = "REC-C$deviceId-N"
        return "$prefix${nextPaddedSequence(tenantId, "REC-$deviceId")}"
    }

    /**
     * Shared path for the remaining types. Here prefix is the sequence key, not the printed
     * prefix.
     */
    private fun nextPaddedSequence(tenantId: String, prefix: String): String {
        val now = Clock.System.now().toString()
        val number = db.transactionWithResult {
            nextSequenceNumber(tenantId, prefix, now)
        }
        return number.toString().padStart(4, '0')
    }

    /**
     * The returned value is computed here as current + 1, so a stored 41 gives 42, whatever
     * increment writes to the row.
     */
    private fun nextFolioNumber(tenantId: String, prefix: String, now: String): Long {
        val current = db.folioSequenceQueries
            .selectCurrentNumber(tenantId, prefix)
            .executeAsOneOrNull()
        // With no row yet for this tenant and key, insertStart creates one and the number is 1.
        return if (current == null) {
            db.folioSequenceQueries.insertStart(tenantId, prefix, now)
            1L
        } else {
            db.folioSequenceQueries.increment(now, tenantId, prefix)
            current + 1L
        }
    }

    /**
     * Uses the same read-then-advance steps as nextFolioNumber, on the CC- key.
     */
    private fun nextCreditCardNumber(tenantId: String, prefix: String, now: String): Long {
        val current = db.folioSequenceQueries
            .selectCurrentNumber(tenantId, prefix)
            .executeAsOneOrNull()
        return if (current == null) {
            db.folioSequenceQueries.insertStart(tenantId, prefix, now)
            1L
        } else {
            db.folioSequenceQueries.increment(now, tenantId, prefix)
            current + 1L
        }
    }

    /**
     * Uses the same read-then-advance steps, for every type that goes through nextPaddedSequence.
     */
    private fun nextSequenceNumber(tenantId: String, prefix: String, now: String): Long {
        val current = db.folioSequenceQueries
            .selectCurrentNumber(tenantId, prefix)
            .executeAsOneOrNull()
        return if (current == null) {
            db.folioSequenceQueries.insertStart(tenantId, prefix, now)
            1L
        } else {
            db.folioSequenceQueries.increment(now, tenantId, prefix)
            current + 1L
        }
    }
}
