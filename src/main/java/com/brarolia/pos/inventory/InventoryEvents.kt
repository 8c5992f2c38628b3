/*
 * Defines the inventory event type names, built from a private base list plus one extra type, and
 * a suspend count of events for a token.
 */
package com.brarolia.pos.inventory

interface InventoryEvents {

    /**
     * Tipos de evento de inventario: los tipos base más
     * STOCK_ALERT_CONFIGURED.
     */
    companion object EventTypes {
        private val BASE_EVENT_TYPES = listOf(
            "INVENTORY_MOVEMENT_CREATED",
            "STOCK_ADJUSTED",
            "RETURN_PROCESSED",
            "WASTE_REGISTERED",
            "INTERNAL_USE_CREATED",
            "SALE_CREATED",
            "SALE_VOIDED",
            "SALE_RETURN_REGISTERED",
            "PURCHASE_CREATED",
            "RECEPTION_REGISTERED",
        )

        /**
         * Concatenation yields eleven names, the extra one last.
         */
        val eventTypes: List<String> = BASE_EVENT_TYPES + "STOCK_ALERT_CONFIGURED"
    }

    suspend fun countEvents(token: String): Int
}
