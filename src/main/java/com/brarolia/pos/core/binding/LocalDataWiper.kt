package com.brarolia.pos.core.binding

import com.brarolia.pos.core.files.LogoRepository
import com.brarolia.pos.db.EnaroDb

/**
 * Destructive local-data reset.
 *
 * Deletes rows from every operational table in a single transaction
 * (sale, cart, cash/Corte-Z, inventory, payment, sync, cache,
 * promotion, supplier/purchase/reception, catalog cache, user cache,
 * audit-log cache, and the rest), then removes the persisted branch-logo
 * file via [LogoRepository] when one is available.
 */
class LocalDataWiper(
    private val database: EnaroDb,
    private val logoFiles: LogoRepository?,
) {
    /**
     * Performs the local wipe. Runs the deletes without any further prompt,
     * so callers must have the operator's confirmation beforehand.
     */
    suspend fun resetLocalData() {
        // Read before the transaction, because clearAllTables deletes the ticket_logo_file key and
        // the file name would otherwise be lost.
        val logoFile = database.appMetadataQueries.selectByKey("ticket_logo_file")
            .executeAsOneOrNull()?.takeIf { it.isNotBlank() }
        // One transaction, so a failing delete rolls back every table.
        database.transaction {
            clearAllTables()
        }
        // Runs only after the transaction commits, so if a delete throws, the logo file stays.
        // With no LogoRepository the file is left on disk.
        if (logoFile != null) logoFiles?.deleteLogo(logoFile)
    }

    private fun clearAllTables() {
        // Child rows before their parents, then every other table.
        database.paymentQueries.deleteAll()
        database.saleReturnItemQueries.deleteAll()
        database.saleReturnQueries.deleteAll()
        database.saleItemQueries.deleteAll()
        database.saleQueries.deleteAll()
        database.cartLineQueries.deleteAll()
        database.cartQueries.deleteAll()
        database.cashRegisterCloseQueries.deleteAll()
        database.cajaShiftQueries.deleteAll()
        database.daySealQueries.deleteAll()
        database.folioSequenceQueries.deleteAll()
        database.eventQueueQueries.deleteAll()

        database.inventoryMovementQueries.deleteAll()
        database.stockLevelQueries.deleteAll()
        database.lotConsumptionQueries.deleteAll()
        database.productActiveLotQueries.deleteAll()
        database.inventoryLotQueries.deleteAll()

        database.receptionItemQueries.deleteAll()
        database.receptionQueries.deleteAll()
        database.purchaseItemQueries.deleteAll()
        database.purchaseQueries.deleteAll()
        database.supplierQueries.deleteAll()
        database.customerQueries.deleteAll()
        database.cachedPriceTierQueries.deleteAll()
        database.cachedUnitConversionQueries.deleteAll()
        database.customUnitQueries.deleteAll()
        database.customBaseUnitQueries.deleteAll()
        database.quickSaleQueries.clearPins()
        database.quickSaleQueries.clearSlots()
        database.cachedProductCategoryQueries.deleteAll()
        database.cachedProductQueries.deleteAll()
        database.cachedCategoryQueries.deleteAll()

        database.promotionQueries.deleteAll()
        database.cachedUserQueries.deleteAll()
        database.cachedAuditLogQueries.deleteAll()
        // Clearing the session and tenant profile keeps TenantBinding.bindFromAuthToken from
        // re-binding the wiped device on its next check.
        database.authTokenQueries.clear()
        database.tenantQueries.clear()
        database.entitlementLicenseQueries.clear()

        // Operational app_metadata keys, plus every sync watermark and
        // last-pulled entry.
        resetKeys.forEach { key -> database.appMetadataQueries.deleteByKey(key) }
        database.appMetadataQueries.deleteByKeyPrefix("sync.watermark%")
        database.appMetadataQueries.deleteByKeyPrefix("sync.last_pulled%")
    }

    private companion object {
        /**
         * Includes the binding keys, so a wipe also unbinds the device. device.installation_id is
         * not listed, so the caja code survives a reset.
         */
        val resetKeys = listOf(
            "sale.parallel_sales_enabled",
            "pos.active_cart_id",
            "ticket_business_name",
            "ticket_branch_name",
            "ticket_address",
            "ticket_footer_message",
            "ticket_show_sku",
            "ticket_logo_enabled",
            "ticket_logo_file",
            "ticket_logo_position",
            "stock_policy",
            "caja.daily_close_enabled",
            "caja.daily_close_prompt_dismissed",
            "fifo_lots_initialized",
            "sync.watermark",
            "license.max_seen_epoch_seconds",
            TenantBinding.KEY_BOUND_TENANT_ID,
            TenantBinding.KEY_BOUND_BUSINESS_NAME,
            TenantBinding.KEY_BOUND_TENANT_SLUG,
        )
    }
}
