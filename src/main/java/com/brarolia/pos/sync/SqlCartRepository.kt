/*
 * Stores point-of-sale carts and their lines in local database tables, and rebuilds a cart's full
 * state after each change. addLine, updateQuantity, updateUnit, removeLine and clearCart each
 * write the line rows, refresh the cart's timestamp, and then call buildCartState. That method
 * reads the lines back, totals them in SQL and, when the promotion flag allows, asks
 * PromotionEngine for a discount on each line. It considers only the promotions that
 * promotionCandidates matches to that line's product or one of its categories. Cart rows and line
 * rows are tied by cartId.
 */
package com.brarolia.pos.sync

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.promotion.PromotionService
import com.brarolia.pos.promotion.PromotionServiceImpl
import com.brarolia.pos.shared.api.dto.CartLineDto
import com.brarolia.pos.shared.api.dto.CartStateDto
import com.brarolia.pos.shared.api.pricing.PromotionEngine
import kotlinx.datetime.Clock

/**
 * SQLite-backed [CartRepository].
 *
 * Each line's automatic promotion is evaluated on every recalculation
 * ([buildCartState]) by [PromotionEngine], among the promotions matching the line's
 * product or a category of the product.
 */
class SqlCartRepository(
    private val db: EnaroDb,
    private val promotionSource: PromotionService = PromotionServiceImpl(db),
    private val promotionsEnabled: () -> Boolean = { false },
    private val clock: () -> Long = { Clock.System.now().epochSeconds },
) : CartRepository {

    // Each cart costs two extra queries, a count and a sum. totalCents is the stored line-total
    // sum, so no promotion discount is taken off here, unlike buildCartState.
    override suspend fun listCarts(branchId: String, registerId: String): List<CartSummary> =
        db.cartQueries.selectAllByBranchRegister(branchId, registerId).executeAsList().map { cart ->
            CartSummary(
                cartId = cart.id,
                slot = cart.slot.toInt(),
                customerId = cart.customer_id,
                openedByUserId = cart.user_id,
                lineCount = db.cartLineQueries.countByCartId(cart.id).executeAsOne().toInt(),
                totalCents = db.cartLineQueries.sumTotalByCartId(cart.id).executeAsOne(),
            )
        }

    override fun getCartState(cartId: String): CartStateDto? {
        // Null means only that no cart row exists. A cart with zero lines still yields an empty
        // state.
        db.cartQueries.selectById(cartId).executeAsOneOrNull() ?: return null
        return buildCartState(cartId)
    }

    override fun openCart(cartId: String, branchId: String, registerId: String, userId: String, slot: Int): CartStateDto {
        // The created and updated timestamps share one ISO-8601 instant string. The state is
        // returned directly rather than read back, since a new cart has no lines to total or
        // discount.
        val now = Clock.System.now().toString()
        db.cartQueries.insert(cartId, branchId, registerId, userId, now, now, slot.toLong())
        return CartStateDto(cartId = cartId, lines = emptyList(), lineCount = 0, subtotalCents = 0L, totalCents = 0L)
    }

    override suspend fun setCustomer(cartId: String, customerId: String?) {
        db.cartQueries.setCustomer(customerId, Clock.System.now().toString(), cartId)
    }

    override suspend fun countUnpaidCarts(branchId: String, registerId: String): Int =
        db.cartQueries.countUnpaidCarts(branchId, registerId).executeAsOne().toInt()

    // Returns the stored line as is, with no promotion fields filled in. Matching is by product
    // and unit together, so the same product in another unit is a separate line.
    override fun findLine(cartId: String, productId: String, unit: String): CartLineDto? =
        db.cartLineQueries.selectByCartAndProduct(cartId, productId, unit).executeAsOneOrNull()?.let { line ->
            CartLineDto(
                lineId = line.id, productId = line.product_id, productName = line.product_name,
                sku = line.sku, baseUnit = line.base_unit, selectedUnit = line.selected_unit,
                quantity = line.quantity, quantityInBaseUnit = line.quantity_in_base,
                unitPriceCents = line.unit_price_cents, lineTotalCents = line.line_total_cents,
                tierApplied = line.tier_applied,
            )
        }

    override fun addLine(cartId: String, line: CartLineDto): CartStateDto {
        val nextSort = db.cartLineQueries.maxSortOrder(cartId).executeAsOne() + 1
        db.cartLineQueries.insert(
            id = line.lineId, cart_id = cartId, product_id = line.productId,
            product_name = line.productName, sku = line.sku, base_unit = line.baseUnit,
            selected_unit = line.selectedUnit, quantity = line.quantity,
            quantity_in_base = line.quantityInBaseUnit, unit_price_cents = line.unitPriceCents,
            line_total_cents = line.lineTotalCents, tier_applied = line.tierApplied,
            sort_order = nextSort, created_at = Clock.System.now().toString(),
        )
        // Every mutation refreshes the cart's update timestamp before the state is rebuilt.
        db.cartQueries.updateTimestamp(Clock.System.now().toString(), cartId)
        return buildCartState(cartId)
    }

    override fun updateQuantity(cartId: String, lineId: String, quantity: Double, quantityInBase: Double, unitPriceCents: Long, lineTotalCents: Long, tierApplied: String?): CartStateDto {
        // The caller supplies the already computed price, total and tier. The update also matches
        // on cartId, so a lineId belonging to another cart changes nothing.
        db.cartLineQueries.updateQuantity(quantity, quantityInBase, unitPriceCents, lineTotalCents, tierApplied, lineId, cartId)
        db.cartQueries.updateTimestamp(Clock.System.now().toString(), cartId)
        return buildCartState(cartId)
    }

    override fun updateUnit(cartId: String, lineId: String, selectedUnit: String, quantity: Double, quantityInBase: Double, unitPriceCents: Long, lineTotalCents: Long, tierApplied: String?): CartStateDto {
        db.cartLineQueries.updateUnit(selectedUnit, quantity, quantityInBase, unitPriceCents, lineTotalCents, tierApplied, lineId, cartId)
        db.cartQueries.updateTimestamp(Clock.System.now().toString(), cartId)
        return buildCartState(cartId)
    }

    override fun removeLine(cartId: String, lineId: String): CartStateDto {
        db.cartLineQueries.deleteById(lineId, cartId)
        db.cartQueries.updateTimestamp(Clock.System.now().toString(), cartId)
        return buildCartState(cartId)
    }

    override fun clearCart(cartId: String): CartStateDto {
        db.cartLineQueries.deleteByCartId(cartId)
        db.cartQueries.updateTimestamp(Clock.System.now().toString(), cartId)
        return buildCartState(cartId)
    }

    override fun save(cart: CartStateDto) {
        // The delete and the re-inserts run in one transaction, so a failure part-way leaves the
        // old lines. Each addLine call gives a line the next sort order in list order, bumps the
        // timestamp and rebuilds a state that is then discarded.
        db.transaction {
            db.cartLineQueries.deleteByCartId(cart.cartId)
            cart.lines.forEach { addLine(cart.cartId, it) }
        }
    }

    override suspend fun deleteCart(cartId: String) {
        // Lines are removed before the cart row, outside any transaction.
        db.cartLineQueries.deleteByCartId(cartId)
        db.cartQueries.deleteById(cartId)
    }

    // Recomputes discounts on every call instead of reading stored discounts, so promotion changes
    // take effect on the next rebuild.
    private fun buildCartState(cartId: String): CartStateDto {
        val lines = db.cartLineQueries.selectByCartId(cartId).executeAsList()
        val total = db.cartLineQueries.sumTotalByCartId(cartId).executeAsOne()

        // Promotions are only loaded when enabled and the cart has lines.
        val promotions = if (promotionsEnabled() && lines.isNotEmpty())
            // The injected clock's epoch seconds pick which promotions are currently evaluable.
            promotionSource.listEvaluablePromotions(clock()) else emptyList()

        val appliedPromotionIds = mutableSetOf<String>()
        var discountTotal = 0L
        val dtos = lines.map { l ->
            val base = CartLineDto(
                lineId = l.id, productId = l.product_id, productName = l.product_name,
                sku = l.sku, baseUnit = l.base_unit, selectedUnit = l.selected_unit,
                quantity = l.quantity, quantityInBaseUnit = l.quantity_in_base,
                unitPriceCents = l.unit_price_cents, lineTotalCents = l.line_total_cents,
                tierApplied = l.tier_applied,
            )
            // With no promotions loaded, every line is returned exactly as stored.
            if (promotions.isEmpty()) return@map base
            val candidates = promotionCandidates(l.product_id, promotions)
            // A null result means no candidate applied, and the line keeps its undiscounted
            // values.
            val promo = PromotionEngine.evaluateLine(
                lineTotalCents = l.line_total_cents,
                unitPriceCents = l.unit_price_cents,
                quantity = l.quantity,
                promotions = candidates,
            ) ?: return@map base
            discountTotal += promo.discountCents
            // A set is used, so two lines under the same promotion count it once.
            appliedPromotionIds += promo.promotionId
            base.copy(
                promotionId = promo.promotionId,
                promotionName = promo.promotionName,
                lineDiscountCents = promo.discountCents,
                discountedLineTotalCents = promo.discountedLineTotalCents,
            )
        }
        // The stored sum is the pre-discount amount and the net is total minus discount. For
        // example, 1000 cents with 150 cents of discount gives 850. The last argument is the
        // number of distinct promotions applied.
        return CartStateDto(
            cartId, dtos, dtos.size,
            total,
            discountTotal,
            total - discountTotal,
            discountTotal,
            appliedPromotionIds.size,
        )
    }

    /**
     * Candidates for one product, in the order of [promotions]: product promotions for
     * this product and category promotions for one of the product's categories.
     */
    private fun promotionCandidates(
        productId: String,
        promotions: List<PromotionService.EvaluablePromotion>,
    ): List<PromotionEngine.PromotionCandidate> {
        // Categories are queried only when some promotion has category scope, which saves a query
        // per line otherwise.
        val categories = if (promotions.any { it.candidate.scope == PromotionEngine.PromotionScope.CATEGORY })
            db.cachedProductCategoryQueries.selectByProduct(productId).executeAsList().toSet()
        else emptySet()
        return promotions.filter {
            when (it.candidate.scope) {
                // A product-scope promotion matches only its own product. A category promotion
                // needs a non-null categoryId that appears among the product's cached categories.
                PromotionEngine.PromotionScope.PRODUCT -> it.productId == productId
                PromotionEngine.PromotionScope.CATEGORY -> it.categoryId != null && it.categoryId in categories
            }
        }.map { it.candidate }
    }
}
