/*
 * Collects one business day's local records for a branch and register into a manifest of eight
 * event families. Each family is summarized by an event count, a cent total and its event ids. The
 * business date is first turned into an instant range in the injected zone. Every query runs over
 * that range, and the results are folded into ManifestFamilyDto entries in a fixed order. The
 * clock is an injected function returning a timestamp string, so the manifest's creation time can
 * be fixed from outside.
 */
package com.brarolia.pos.sync2

import com.brarolia.pos.abc.DateRanges
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.DayManifestDto
import com.brarolia.pos.shared.api.dto.ManifestFamilyDto
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone

/**
 * Builds a DayManifestDto from local data for a business day.
 */
class DayManifestBuilder(
    private val database: EnaroDb,
    private val zone: TimeZone = TimeZone.currentSystemDefault(),
    private val clock: () -> String = { Clock.System.now().toString() },
) {
    /**
     * Builds a DayManifestDto for [businessDate].
     *
     * @param businessDate the business date
     * @param branchId the branch
     * @param registerId the register
     * @param customerBranchId the branch used to select customers
     * @param deviceId the device submitting the manifest
     * @return DayManifestDto with one entry per family
     */
    fun buildManifest(
        businessDate: String,
        branchId: String,
        registerId: String,
        customerBranchId: String,
        deviceId: String,
    ): DayManifestDto {
        // Passing the same date as both start and end gives the bounds of that single business day
        // in zone, and every query below shares this range.
        val (fromIso, toIso) = DateRanges.toIsoRange(businessDate, businessDate, zone)

        // Sales are filtered by both branch and register, so the manifest covers only this
        // register's sales.
        val sales =
            database.saleQueries
                .selectForDayManifest(
                    branchId,
                    registerId,
                    fromIso,
                    toIso,
                ).executeAsList()

        val saleReturns =
            database.saleReturnQueries
                .selectForDayManifest(
                    branchId = branchId,
                    registerId = registerId,
                    fromInstant = fromIso,
                    toInstant = toIso,
                ).executeAsList()

        // Movements and purchases are filtered by branch only, not register, while lots and
        // consumptions below take just the time range.
        val movements =
            database.inventoryMovementQueries
                .selectForDayManifest(
                    branchId = branchId,
                    fromInstant = fromIso,
                    toInstant = toIso,
                ).executeAsList()

        val lots =
            database.inventoryLotQueries
                .selectForDayManifest(
                    fromInstant = fromIso,
                    toInstant = toIso,
                ).executeAsList()

        val consumptions =
            database.lotConsumptionQueries
                .selectForDayManifest(
                    fromInstant = fromIso,
                    toInstant = toIso,
                ).executeAsList()

        val purchases =
            database.purchaseQueries
                .selectForDayManifest(
                    branchId = branchId,
                    fromInstant = fromIso,
                    toInstant = toIso,
                ).executeAsList()

        // Customers are selected by customerBranchId rather than branchId, so they can come from a
        // different branch than the other families.
        val customers =
            database.customerQueries
                .selectForDayManifest(
                    customerBranchId,
                    fromIso,
                    toIso,
                ).executeAsList()

        // Cash closes are filtered by branch and register like sales, and their grand totals are
        // summed under CASH_CLOSES.
        val cashClose =
            database.cashRegisterCloseQueries
                .selectForDayManifest(
                    branch_id = branchId,
                    register_id = registerId,
                    fromInstant = fromIso,
                    toInstant = toIso,
                ).executeAsList()

        // The timestamp is read once, so createdAt is a single value for the whole manifest.
        val now = clock()
        // Only COMPLETED sales add to the SALES total, while eventCount and eventIds include every
        // sale; for example, a COMPLETED sale of 500 cents plus a 300-cent sale with another
        // status gives count 2 and total 500.
        val completedSales = sales.filter { it.status == "COMPLETED" }

        // Movements, lots, consumptions and customers report a total of 0 and pass their query
        // rows straight through as eventIds. The other families map rows to their id and sum a
        // cents column.
        val families =
            listOf(
                ManifestFamilyDto(
                    familyName = "SALES",
                    eventCount = sales.size,
                    total = completedSales.sumOf { it.total_cents },
                    eventIds = sales.map { it.id },
                ),
                ManifestFamilyDto(
                    familyName = "SALE_RETURNS",
                    eventCount = saleReturns.size,
                    total = saleReturns.sumOf { it.refund_amount_cents },
                    eventIds = saleReturns.map { it.id },
                ),
                ManifestFamilyDto(
                    familyName = "INVENTORY_MOVEMENTS",
                    eventCount = movements.size,
                    total = 0L,
                    eventIds = movements,
                ),
                ManifestFamilyDto(
                    familyName = "INVENTORY_LOTS",
                    eventCount = lots.size,
                    total = 0L,
                    eventIds = lots,
                ),
                ManifestFamilyDto(
                    familyName = "LOT_CONSUMPTIONS",
                    eventCount = consumptions.size,
                    total = 0L,
                    eventIds = consumptions,
                ),
                ManifestFamilyDto(
                    familyName = "PURCHASES",
                    eventCount = purchases.size,
                    total = purchases.sumOf { it.total_cost_cents },
                    eventIds = purchases.map { it.id },
                ),
                ManifestFamilyDto(
                    familyName = "CUSTOMERS",
                    eventCount = customers.size,
                    total = 0L, // counts only, no amount
                    eventIds = customers,
                ),
                ManifestFamilyDto(
                    familyName = "CASH_CLOSES",
                    eventCount = cashClose.size,
                    total = cashClose.sumOf { it.grand_total_cents },
                    eventIds = cashClose.map { it.id },
                ),
            )

        // The caller's date and identifiers are echoed unchanged alongside the built families.
        return DayManifestDto(
            businessDate = businessDate,
            branchId = branchId,
            registerId = registerId,
            deviceId = deviceId,
            createdAt = now,
            families = families,
        )
    }
}
