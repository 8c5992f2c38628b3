/*
 * Builds the operations report from queries over a from/to range. getSummary reads the sales,
 * returns, waste and voided aggregates and combines them into one OperationsSummary. listRows
 * merges rows from up to four query families into a single feed, keeping only the requested kinds.
 * Most queries go through q against operationsReportQueries, but the waste cost reads
 * lotConsumptionQueries directly. listRows loads every selected row for the range into memory and
 * only then sorts and pages it, so limit and offset apply to the merged feed.
 */
package com.brarolia.pos.reports

import com.brarolia.pos.core.format.MoneyFormatter as CurrencyFormatter
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.db.OperationsReportQueries
import com.brarolia.pos.db.SelectSalesClassified
import com.brarolia.pos.shared.api.dto.WasteCategory
import kotlin.math.roundToLong

class OperationsReportRepository(private val database: EnaroDb) : OperationsReportSource {

    private inline fun <T> q(block: OperationsReportQueries.() -> T): T =
        database.operationsReportQueries.block()

    override fun getSummary(from: String, to: String): OperationsSummary {
        val sales = q { summarySales(from, to).executeAsOne() }
        val returns = q { summaryReturns(from, to).executeAsOne() }
        val waste = q { summaryWaste(from, to).executeAsOne() }
        val voided = q { summaryVoided(from, to).executeAsOne() }
        // Prefer the lot-consumption cost when the range has lot rows; otherwise
        // fall back to the merma rows' own cost. `null` when neither has any cost.
        val costFromLots = database.lotConsumptionQueries.selectWasteCostByRange(from, to).executeAsOne()
        // For example, two lot rows costing 1234.6 give 1235, while no lot rows but three costed
        // merma rows give waste.cost_cents as is.
        val wasteCostCents: Long? = when {
            costFromLots.rows_count > 0 -> costFromLots.cost_cents.roundToLong()
            waste.cost_rows > 0 -> waste.cost_cents
            else -> null
        }
        // With 10 sales, 3 of which had a return, the clean count is 7.
        val cleanCount = sales.sales_count - sales.with_return_count
        // Net sales are gross minus refunds, so they can be negative if refunds exceed sales in
        // the range.
        return OperationsSummary(
            grossSalesCents = sales.gross_cents,
            refundsCents = returns.refund_cents,
            netSalesCents = sales.gross_cents - returns.refund_cents,
            cleanSalesCount = cleanCount,
            salesWithReturnCount = sales.with_return_count,
            returnsCount = returns.returns_count,
            voidedCount = voided,
            wasteCount = waste.waste_count,
            wasteUnitsBase = waste.units_base,
            wasteCostCents = wasteCostCents,
        )
    }

    override fun listRows(
        from: String,
        to: String,
        kinds: Set<OperationsRowKind>,
        limit: Long,
        offset: Long,
    ): List<OperationRow> {
        val rows = mutableListOf<OperationRow>()

        // The classified-sales query runs once when either sale kind is requested, and each row is
        // then routed by its has_return flag.
        if (
            OperationsRowKind.CLEAN_SALE in kinds ||
            OperationsRowKind.SALE_WITH_RETURN in kinds
        ) {
            q { selectSalesClassified(from, to) }
                .executeAsList()
                .forEach { row ->
                    val hasReturn = row.has_return == 1L
                    // Only has_return equal to 1 counts as a return, and any other value is
                    // treated as a clean sale.
                    val isMatch =
                        if (hasReturn) OperationsRowKind.SALE_WITH_RETURN in kinds
                        else OperationsRowKind.CLEAN_SALE in kinds
                    if (isMatch) {
                        rows += buildSaleRow(row, hasReturn)
                    }
                }
        }

        // A blank reason falls back to "Devolución", and a missing user name falls back to the
        // user id.
        if (OperationsRowKind.RETURN in kinds) {
            q { selectReturns(from, to) }
                .executeAsList()
                .forEach { row ->
                    rows += OperationRow(
                        kind = OperationsRowKind.RETURN,
                        dateTime = row.created_at,
                        folio = row.folio,
                        reference = row.sale_folio,
                        actor = row.user_name ?: row.user_id,
                        amountCents = row.refund_amount_cents,
                        quantity = null,
                        detail = row.reason.takeIf { it.isNotBlank() } ?: "Devolución",
                    )
                }
        }

        if (OperationsRowKind.WASTE in kinds) {
            q { selectWaste(from, to) }
                .executeAsList()
                .forEach { row ->
                    val costText = row.cost_per_unit_cents?.let { perUnit ->
                        CurrencyFormatter.formatCents((perUnit * row.quantity_base).toLong())
                    }
                    // The cost text is the per-unit cost times the base quantity, truncated by
                    // toLong. For example, 12.5 cents times 4 gives 50. The cost text is omitted
                    // when there is no per-unit cost. The detail joins the product name and cost
                    // with " · ", skipping nulls, and amountCents stays null for merma.
                    rows += OperationRow(
                        kind = OperationsRowKind.WASTE,
                        dateTime = row.created_at,
                        folio = row.folio,
                        reference = wasteReasonLabel(row.reference),
                        actor = row.user_name ?: row.user_id,
                        amountCents = null,
                        quantity = "${CurrencyFormatter.formatCompact(row.quantity)} ${row.unit}",
                        detail = listOfNotNull(row.product_name, costText).joinToString(" · "),
                    )
                }
        }

        // A null or blank void reason is shown as "Anulada".
        if (OperationsRowKind.VOIDED_SALE in kinds) {
            q { selectVoided(from, to) }
                .executeAsList()
                .forEach { row ->
                    rows += OperationRow(
                        kind = OperationsRowKind.VOIDED_SALE,
                        dateTime = row.created_at,
                        folio = row.folio,
                        reference = null,
                        actor = row.user_name ?: row.user_id,
                        amountCents = row.total_cents,
                        quantity = null,
                        detail = row.void_reason?.takeIf { it.isNotBlank() } ?: "Anulada",
                    )
                }
        }

        // Sorting is descending by dateTime across all families. offset rows are then skipped and
        // at most limit rows kept, so offset 20 with limit 10 yields the 21st to 30th newest rows.
        return rows
            .sortedByDescending { it.dateTime }
            .drop(offset.toInt())
            .take(limit.toInt())
    }

    /**
     * The row kind follows hasReturn, matching the filter applied in listRows.
     */
    private fun buildSaleRow(row: SelectSalesClassified, hasReturn: Boolean): OperationRow =
        OperationRow(
            kind = if (hasReturn) OperationsRowKind.SALE_WITH_RETURN else OperationsRowKind.CLEAN_SALE,
            dateTime = row.created_at,
            folio = row.folio,
            reference = null,
            actor = row.user_name ?: row.user_id,
            amountCents = row.total_cents,
            quantity = null,
            detail = buildString {
                // Produces text such as "1 renglon" or "3 renglones · con devolución".
                append(row.line_count.toLineCountText())
                if (hasReturn) append(" · con devolución")
            },
        )

    /**
     * The singular form is used only for exactly 1, so 0 yields "0 renglones".
     */
    private fun Long.toLineCountText(): String =
        "$this " + if (this == 1L) "renglon" else "renglones"

    /**
     * Internal reason codes have a catalog; free-text reasons are shown as
     * written.
     */
    private fun wasteReasonLabel(reason: String?): String? {
        // A null or blank reason leaves the row's reference empty.
        if (reason.isNullOrBlank()) return null
        // WasteCategory.ALL holds code-to-label pairs, and the first pair whose code matches
        // supplies the label.
        return WasteCategory.ALL.firstOrNull { it.first == reason }?.second ?: reason
    }
}
