/*
 * Builds the inventory-adjustment report. loadRows queries adjustment movements, optional manual
 * entries and per-movement lot costs for a range, turns each into an AdjustmentRow with a cost,
 * filters by user, direction and search text, and sorts newest first. The summary and the paged
 * listing each call loadRows anew, so both apply the same filters over a fresh read.
 */
package com.brarolia.pos.reports

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.db.SelectAdjustments
import com.brarolia.pos.db.SelectManualEntries
import kotlin.math.roundToLong

class AdjustmentReportRepository(private val db: EnaroDb) : WholesaleReportSource {

  /**
   * Keeps the raw user id for filtering, because the row carries a display name, and records
   * whether the cost came from the lot-cost map.
   */
  internal data class Enriched(
      val row: AdjustmentRow,
      val userId: String,
      val costFromLot: Boolean,
  )

  override fun loadWholesaleReport(
      from: String,
      to: String,
      includeManualEntries: Boolean,
      userId: String?,
      direction: String?,
      search: String?,
  ): AdjustmentSummary {
    val rows = loadRows(from, to, includeManualEntries, userId, direction, search)
    val out = rows.filter { it.row.direction == "OUT" }
    val costs = out.mapNotNull { it.row.costCents }
    /**
     * True only when outgoing rows mix sources: at least one lot cost and at least one non-null
     * snapshot cost.
     */
    val mixedCost = out.any { it.costFromLot } && out.any{!it.costFromLot && it.row.costCents != null}
    /**
     * Manual entries are counted only when included, and the count is null rather than zero
     * otherwise. outCostCents is null when no outgoing row has a cost. Example: a lot cost of 500
     * plus a snapshot cost of 240 gives 740, marked mixed.
     */
    return AdjustmentSummary(
        adjustmentCount = rows.count { it.row.kind != AdjustmentSource.MANUAL_ENTRY }.toLong(),
        manualEntryCount = if (includeManualEntries) rows.count { it.row.kind == AdjustmentSource.MANUAL_ENTRY }.toLong() else null,
        unitsIn = rows.filter { it.row.direction == "IN" }.sumOf { it.row.quantityBase },
        unitsOut = out.sumOf { it.row.quantityBase },
        productsAffected = rows.map { it.row.productId }.distinct().size.toLong(),
        outCostCents = if (costs.isEmpty()) null else costs.sum(),
        costIsMixed = mixedCost,
    )
  }

  /**
   * Returns one page of the same filtered, newest-first rows: it skips offset rows, then keeps at
   * most limit.
   */
  override fun storeWholesaleSnapshot(
      from: String,
      to: String,
      includeManualEntries: Boolean,
      userId: String?,
      direction: String?,
      search: String?,
      limit: Long,
      offset: Long,
  ): List<AdjustmentRow> =
      loadRows(from, to, includeManualEntries, userId, direction, search)
          .drop(offset.toInt())
          .take(limit.toInt())
          .map { it.row }

  override fun loadWholesaleCategories(): List<FilterOption> =
      reportQueries.listAdjustmentUsers().executeAsList().map {
        // The label falls back to the user id when the name is null.
        FilterOption(it.user_id, it.user_name ?: it.user_id)
      }

  private fun loadRows(
      from: String,
      to: String,
      includeManualEntries: Boolean,
      userId: String?,
      direction: String?,
      search: String?,
  ): List<Enriched> {
    // Rows without a movement id are dropped. A null cost becomes 0.0 but still marks the movement
    // as lot-costed.
    val lotCosts =
        reportQueries.selectAdjustmentLotCostByRange(from, to).executeAsList()
            .mapNotNull { it.movement_id?.let { id -> id to (it.cost_cents ?: 0.0) } }
            .toMap()
    val adjustments =
        reportQueries.selectAdjustments(from, to).executeAsList().map { it.toRow(lotCosts) }
    val manual =
        if (includeManualEntries) reportQueries.selectManualEntries(from, to).executeAsList()
            .map { it.toRow(lotCosts) }
        else emptyList()
    // A blank search disables text filtering. Otherwise rows are kept on a case-insensitive
    // substring match on product name or SKU.
    val text = search?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
    return (adjustments + manual)
        .filter { userId == null || it.userId == userId }
        .filter { direction == null || it.row.direction == direction }
        .filter {
          text == null ||
              it.row.productName.lowercase().contains(text) ||
              it.row.sku?.lowercase()?.contains(text) == true
        }
        .sortedWith(AdjustmentRowComparator())
  }

  private val reportQueries
    get() = db.adjustmentReportQueries

  companion object {
    private fun SelectAdjustments.toRow(lotCosts: Map<String, Double>) = build(id, product_id, created_at, folio, movement_type, product_name, sku, direction, quantity, quantity_base, unit, stock_before, stock_after, user_id, user_name, notes, reference, cost_per_unit_cents, lotCosts)
    private fun SelectManualEntries.toRow(lotCosts: Map<String, Double>) = build(id, product_id, created_at, folio, movement_type, product_name, sku, direction, quantity, quantity_base, unit, stock_before, stock_after, user_id, user_name, notes, reference, cost_per_unit_cents, lotCosts)

    private fun build(id: String, productId: String, createdAt: String, folio: String, type: String, name: String, sku: String?, direction: String, quantity: Double, quantityBase: Double, unit: String, stockBefore: Double, stockAfter: Double, userId: String, userName: String?, notes: String?, reference: String?, snapshotCost: Long?, lotCosts: Map<String, Double>): Enriched {
      // Example: with no lot entry, 150 cents per unit and a base quantity of 2.5 give 375. With
      // neither cost, the cost stays null.
      val lotCost = lotCosts[id]
      // A lot cost wins; otherwise the per-unit snapshot cost times the base quantity.
      val cost = lotCost?.roundToLong() ?: snapshotCost?.times(quantityBase)?.roundToLong()
      // Any type besides the two adjustment strings becomes MANUAL_ENTRY, and a null user name
      // shows the user id instead.
      return Enriched(
          AdjustmentRow(id, productId, createdAt, folio, when (type) {
            "ADJUSTMENT_IN" -> AdjustmentSource.ADJUSTMENT_IN
            "ADJUSTMENT_OUT" -> AdjustmentSource.ADJUSTMENT_OUT
            else -> AdjustmentSource.MANUAL_ENTRY
          }, name, sku, direction, quantity, quantityBase, unit, stockBefore, stockAfter, userName ?: userId, notes, reference, cost),
          userId,
          lotCost != null,
      )
    }
  }
}
