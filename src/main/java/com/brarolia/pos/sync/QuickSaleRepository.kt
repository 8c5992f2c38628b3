package com.brarolia.pos.sync

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.db.QuickSaleQueries

/** Datos para alimentar la rejilla de Venta rápida. */
class QuickSaleRepository(private val db: EnaroDb) {

    private val q: QuickSaleQueries get() = db.quickSaleQueries

    /**
     * Lista para la rejilla: los productos PINCHADOS primero (en su orden de pin) seguidos de la
     * cola por VELOCIDAD (más vendidos en la ventana), limitada a [limit] productos.
     */
    suspend fun buildProductList(branchId: String, registerId: String, limit: Int = 20): List<QuickSaleProduct> {
        val pinned = q.pinnedIds().executeAsList().toSet()
        val pinRows = q.pinnedProducts().executeAsList()
        // Pinned products are dropped from the tail, so the query fetches extra rows: twice the
        // limit, but never fewer than 40. For limit 20 that is 40 rows, for limit 30 it is 60.
        val ventasIds = q.topSoldProducts(branchId, registerId, (limit.toLong() * 2).coerceAtLeast(40L)).executeAsList()
        // A pinned product with no sales in the window gets 0.0.
        val ventas = ventasIds.associate { it.product_id to (it.units_sold ?: 0.0) }

        val list = ArrayList<QuickSaleProduct>(pinRows.size + ventasIds.size)
        pinRows.forEach { r ->
            list += QuickSaleProduct(r.product_id, r.name, r.sku, r.base_unit, r.sells_by_weight == 1L, r.base_price, ventas[r.product_id] ?: 0.0, isPinned = true, stock = r.stock)
        }
        ventasIds.forEach { r ->
            if (r.product_id !in pinned) {
                list += QuickSaleProduct(r.product_id, r.name, r.sku, r.base_unit, r.sells_by_weight == 1L, r.base_price, r.units_sold ?: 0.0, isPinned = false, stock = r.stock)
            }
        }

        // Orden POR POSICIÓN FIJA: si el usuario reordenó las teclas, se respeta ese orden y los
        // demás productos entran detrás; si no, el orden por defecto (pinchados por posición
        // primero, luego la cola por venta).
        val slotIds = q.slots().executeAsList()
        val ordered = if (slotIds.isEmpty()) list.take(limit) else {
            val byId = list.associateBy { it.productId }
            // Slot ids that are neither pinned nor in the top-sold tail are dropped here.
            val slotted = slotIds.mapNotNull { byId[it] }
            val slottedSet = slotted.mapTo(HashSet()) { it.productId }
            (slotted + list.filter { it.productId !in slottedSet }).take(limit)
        }
        return ordered
    }

    /** Búsqueda del botón [+], excluyendo los ya mostrados. */
    suspend fun searchProducts(query: String, excludeIds: Set<String>, limit: Int = 12): List<QuickSaleProduct> =
        q.searchCandidates(query.trim(), limit = (limit + excludeIds.size).toLong()).executeAsList()
            .filter { it.product_id !in excludeIds }
            .take(limit)
            .map {
                QuickSaleProduct(it.product_id, it.name, it.sku, it.base_unit, it.sells_by_weight == 1L, it.base_price, 0.0, false, it.stock)
            }

    /** [+]: pinchar un producto (se añade al final del orden de pin). */
    suspend fun pinProduct(productId: String) {
        q.transaction {
            if (productId !in q.pinnedIds().executeAsList()) {
                q.pin(productId, q.maxPinPosition().executeAsOne() + 1)
            }
            // Si hay orden de slots fijo, el recién pinchado se inserta tras el último pinchado de
            // la rejilla, no solo en la lista de pinchados, así sí aparece en la rejilla.
            val slots = q.slots().executeAsList()
            if (slots.isNotEmpty() && productId !in slots) {
                val pinned = q.pinnedIds().executeAsList().toSet()
                val newOrder = slots.toMutableList()
                // When no pinned product is in the slot order, indexOfLast gives -1, so the new
                // product goes to position 0.
                val lastPinned = newOrder.indexOfLast { it in pinned }
                newOrder.add(lastPinned + 1, productId)
                writeSlots(newOrder)
            }
        }
    }

    /** Alterna el pin de un producto; devuelve true si queda pinchado. */
    suspend fun togglePin(productId: String): Boolean {
        val isPinned = productId in q.pinnedIds().executeAsList()
        if (isPinned) q.unpin(productId) else pinProduct(productId)
        return !isPinned
    }

    /** Guarda el orden FIJO de la rejilla: la posición de cada tecla se mantiene. */
    suspend fun replaceSlots(orderedProductIds: List<String>) {
        q.transaction {
            writeSlots(orderedProductIds)
        }
    }

    /** Quita el orden fijo (vuelve al orden automático por vendidos/pin). */
    suspend fun clearSlots() { q.clearSlots() }

    private fun writeSlots(ordered: List<String>) {
        // Clearing first keeps positions dense from 0 to n-1. Both callers run this inside
        // q.transaction.
        q.clearSlots()
        ordered.forEachIndexed { index, productId -> q.setSlot(productId, index.toLong()) }
    }

    companion object
}
