package com.brarolia.pos.sync

import com.brarolia.pos.category.BelowCostValidator
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.CartLineDto
import com.brarolia.pos.shared.api.dto.CartStateDto
import com.brarolia.pos.shared.api.dto.PriceTierDto
import com.brarolia.pos.shared.api.pricing.PriceTierResolver
import kotlin.random.Random
import kotlinx.datetime.Clock

/**
 * Manages carts and their lines with tiered pricing.
 */
class CartService(
    private val repository: CartRepository,
    private val db: EnaroDb,
) {
    /**
     * Ensure the store has carts. If none exist, create one blank cart.
     * Returns all open carts for the store.
     */
    suspend fun ensureCarts(
        storeId: String,
        storeSlug: String,
        employeeInitials: String,
    ): List<CartSummary> {
        val existing = repository.listCarts(storeId, storeSlug)
        if (existing.isEmpty()) {
            // The first cart of a store always goes in slot 1.
            repository.openCart(generateId(), storeId, storeSlug, employeeInitials, 1)
            // Re-fetch so the newly opened cart is included
            return repository.listCarts(storeId, storeSlug)
        }
        return existing
    }

    /**
     * Open a new cart in the next free slot (1..4).
     * Returns the new cart, or null if all slots are occupied.
     */
    suspend fun ensureCartInFreeSlot(
        storeId: String,
        storeSlug: String,
        clerkId: String,
    ): CartSummary? {
        val carts = repository.listCarts(storeId, storeSlug)
        val usedSlots = carts.map { it.slot }.toSet()

        // Only slots 1 to 4 exist. The lowest unused slot is taken, and when all four are used no
        // cart is opened.
        val freeSlot = (1..4).firstOrNull { it !in usedSlots } ?: return null

        val cartId = generateId()
        repository.openCart(cartId, storeId, storeSlug, clerkId, freeSlot)
        // The list is fetched again and the new cart is looked up by its id. The result is null if
        // the list does not contain that id.
        return repository.listCarts(storeId, storeSlug).find { it.cartId == cartId }
    }

    /** Fetch the current state of a cart. */
    suspend fun getCartState(cartId: String) = repository.getCartState(cartId)

    /** Set or clear the customer for a cart. */
    suspend fun setCustomer(cartId: String, customerId: String?) {
        repository.setCustomer(cartId, customerId)
    }

    /** Count how many open carts have items. */
    suspend fun countUnpaidCarts(storeId: String, storeSlug: String) =
        repository.countUnpaidCarts(storeId, storeSlug)

    /** Add a product line to the active cart with tiered pricing.
     *
     * If a line with the same product AND unit already exists, increments
     * its quantity instead of adding a new row.
     */
    suspend fun addLineToCart(
        cartId: String,
        productId: String,
        productName: String,
        productSku: String,
        baseUnit: String,
        unit: String,
        quantity: Double,
    ): CartStateDto {
        // Load price tiers to resolve the line value
        val tiersDto = priceTiers(productId)
        // A product with no price tiers cannot be priced, so the add fails with an exception
        // before anything is written.
        if (tiersDto.isEmpty()) {
            error("El producto '$productName' no tiene precios definidos")
        }

        // Convert selected unit to base unit for tier resolution
        var qtyInBase = quantity
        if (unit != baseUnit) {
            val cachedConversions = db.cachedUnitConversionQueries.selectByProduct(productId).executeAsList()
            for (c in cachedConversions) {
                when {
                    // The conversion matching the unit pair wins, in either direction. If none
                    // matches, qtyInBase stays equal to quantity, so the line is priced as if the
                    // unit were the base unit.
                    c.from_unit == unit && c.to_unit == baseUnit -> { qtyInBase = quantity * c.factor; break }
                    // Here the row is stored base→unit, so the factor is applied inversely. For
                    // example, 24 units with factor 12 gives 2 base units.
                    c.to_unit == unit && c.from_unit == baseUnit -> { qtyInBase = quantity / c.factor; break }
                }
            }
        }

        // Detect an existing line with the same product AND unit → increment instead of replacing
        val existingLine = repository.findLine(cartId, productId, unit)
        if (existingLine == null) {
            // New line — use resolveLineTotal for correct tier + unit conversion
            val result = PriceTierResolver.resolveLineTotal(qtyInBase, tiersDto)
                ?: error("No se pudo resolver el precio para $productName")
            // The display quantity and the base quantity are stored side by side. Money values are
            // stored as cents.
            val line = CartLineDto(
                generateId(),
                productId,
                productName,
                productSku,
                baseUnit,
                unit,
                quantity,
                qtyInBase,
                MoneyFormatter.toCents(result.unitPrice),
                MoneyFormatter.toCents(result.lineTotal),
                formatTier(result.tierApplied, tiersDto),
            )
            return repository.addLine(cartId, line)
        }

        // Existing line with same product AND unit — increment both display and base quantity
        val newDisplayQty = existingLine.quantity + quantity
        // The tier is resolved again on the combined base quantity. Adding stock can therefore
        // move the whole line, not just the new units, into a different tier and unit price.
        val newBaseQty = existingLine.quantityInBaseUnit + qtyInBase
        val result = PriceTierResolver.resolveLineTotal(newBaseQty, tiersDto)
            ?: error("No se pudo resolver el precio para $productName")
        return repository.updateQuantity(
            cartId, existingLine.lineId, newDisplayQty, newBaseQty,
            MoneyFormatter.toCents(result.unitPrice),
            MoneyFormatter.toCents(result.lineTotal),
            formatTier(result.tierApplied, tiersDto),
        )
    }

    /**
     * Change the displayed quantity of an existing line. Resolves the
     * effective base quantity via the chosen unit's conversion factor,
     * then applies the tiered price resolution to update the line total.
     */
    suspend fun updateQuantity(
        cartId: String,
        lineId: String,
        productId: String,
        resolvedFactor: Double,
        newQuantity: Double,
    ): CartStateDto {
        // The base quantity drives tier pricing. For example, 3 of a unit with factor 12 is priced
        // as 36 base units.
        val newBaseQty = newQuantity * resolvedFactor
        val tiersDto = priceTiers(productId)
        val result = PriceTierResolver.resolveLineTotal(newBaseQty, tiersDto)
            ?: error("No se pudo resolver el precio")
        return repository.updateQuantity(
            cartId,
            lineId,
            newQuantity,
            newBaseQty,
            MoneyFormatter.toCents(result.unitPrice),
            MoneyFormatter.toCents(result.lineTotal),
            formatTier(result.tierApplied, tiersDto),
        )
    }

    /**
     * Change the unit for an existing line. The base quantity is kept; the
     * displayed quantity becomes the base quantity divided by the new unit's
     * factor (unchanged when the factor is zero).
     */
    suspend fun updateUnit(
        cartId: String,
        lineId: String,
        productId: String,
        newUnit: String,
        newUnitResolvedFactor: Double,
        oldQuantity: Double,
    ): CartStateDto {
        // A zero factor leaves the quantity as is instead of dividing. For example, oldQuantity 24
        // with factor 12 displays 2.
        val newQuantity = if (newUnitResolvedFactor != 0.0) oldQuantity / newUnitResolvedFactor else oldQuantity
        // Pricing keeps using oldQuantity as the base quantity, so changing the unit alone does
        // not change the tier or the line total.
        val newBaseQty = oldQuantity
        val tiersDto = priceTiers(productId)
        val result = PriceTierResolver.resolveLineTotal(newBaseQty, tiersDto)
            ?: error("No se pudo resolver el precio")
        return repository.updateUnit(
            cartId,
            lineId,
            newUnit,
            newQuantity,
            newBaseQty,
            MoneyFormatter.toCents(result.unitPrice),
            MoneyFormatter.toCents(result.lineTotal),
            formatTier(result.tierApplied, tiersDto),
        )
    }

    /** Remove a line from the active cart. */
    suspend fun removeLine(
        cartId: String,
        lineId: String,
    ): CartStateDto = repository.removeLine(cartId, lineId)

    /** Clear a cart and return its new state. */
    suspend fun clearCart(cartId: String): CartStateDto = repository.clearCart(cartId)

    /** Delete a cart. */
    suspend fun deleteCart(cartId: String) {
        repository.deleteCart(cartId)
    }

    /** Resolve the base price for a product. */
    fun basePrice(productId: String): Double? = PriceTierResolver.getBasePrice(priceTiers(productId))

    /** Return available units for a product: base unit plus the units from cached conversions. */
    fun unitOptions(productId: String, baseUnit: String): List<UnitOption> {
        val cached = db.cachedUnitConversionQueries.selectByProduct(productId).executeAsList()
        val options = mutableListOf(UnitOption(baseUnit, baseUnit, 1.0, isBase = true))
        for (c in cached) {
            if (c.to_unit == baseUnit) {
                // 1 from_unit = factor × base unit
                options.add(
                    UnitOption(
                        unit = c.from_unit,
                        label = "${c.from_unit} (1 = ${MoneyFormatter.formatCompact(c.factor)} ${baseUnit.lowercase()})",
                        factor = c.factor,
                        isBase = false,
                    ),
                )
            } else if (c.from_unit == baseUnit) {
                // 1 to_unit = (1/factor) × base unit
                val inverseFactor = 1.0 / c.factor
                // If the base unit is the from_unit, the factor is inverted so that every option
                // is expressed in base units per unit. For example, factor 4 gives 0.25.
                options.add(
                    UnitOption(
                        unit = c.to_unit,
                        label = "${c.to_unit} (1 = ${MoneyFormatter.formatCompact(inverseFactor)} ${baseUnit.lowercase()})",
                        factor = inverseFactor,
                        isBase = false,
                    ),
                )
            }
        }
        // Deduplicate by (unit, factor), keeping the first occurrence of each pair.
        val seen = mutableSetOf<Pair<String, Double>>()
        // The base option is added first, so it survives any duplicate of itself. The same unit
        // with two different factors is kept twice.
        return options.filter { seen.add(it.unit to it.factor) }
    }

    /** Get price tiers as DTOs. */
    private fun priceTiers(productId: String): List<PriceTierDto> = db.cachedPriceTierQueries.selectByProduct(productId)
        .executeAsList()
        .map { PriceTierDto(it.id, it.min_quantity, it.max_quantity, it.price_per_unit) }

    /** Pick the user-facing tier label (null when fewer than two tiers or no active tier). */
    private fun formatTier(
        resolved: PriceTierDto?,
        tiers: List<PriceTierDto>,
    ): String? = if (resolved != null && tiers.size >= 2) "Precio ${BelowCostValidator.formatRange(resolved)}" else null

    /** Generate a unique ID for carts and lines. */
    private fun generateId(): String {
        // The id is epoch milliseconds plus a six-digit random number. For example, an id looks
        // like "1700000000000-482913". Two ids can be equal only if they share both the
        // millisecond and the random part.
        val ts = Clock.System.now().toEpochMilliseconds()
        val random = Random.nextInt(100000, 1000000)
        return "$ts-$random"
    }
}
