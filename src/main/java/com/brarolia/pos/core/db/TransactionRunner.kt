package com.brarolia.pos.core.db

import com.brarolia.pos.db.EnaroDb
import kotlinx.coroutines.runBlocking

/** Runs a block in one database transaction: what it writes commits or rolls back together. */
class TransactionRunner(private val db: EnaroDb) {
    // The block runs on the calling thread, the one that holds the transaction.
    fun <T> inTransaction(block: suspend () -> T): T = db.transactionWithResult { runBlocking { block() } }
}
