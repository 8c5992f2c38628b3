package com.brarolia.pos.sync

import com.brarolia.pos.db.EnaroDb

/**
 * Flag local de ventas en paralelo. Vive en `app_metadata`.
 * Default on: solo un "false" guardado lo apaga.
 */
class ParallelSalesSettings(private val db: EnaroDb) : Toggleable {
    override fun isEnabled(): Boolean =
        db.appMetadataQueries.selectByKey(KEY).executeAsOneOrNull() != "false"

    override fun setEnabled(value: Boolean) {
        db.appMetadataQueries.upsert(KEY, value.toString())
    }

    companion object {
        private const val KEY = "sale.parallel_sales_enabled"
    }
}
