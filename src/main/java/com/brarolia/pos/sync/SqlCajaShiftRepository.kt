/*
 * Keeps cash shifts in the local SQL database and queues an event for each shift it opens. Lookups
 * run a query per branch and register and map the generated row type to the shared DTO. Opening a
 * shift builds the DTO and wraps it in an event envelope. It serializes that envelope to JSON,
 * then inserts the shift row and a pending queue entry in one transaction, so both rows are
 * written or neither is.
 */
package com.brarolia.pos.sync

import com.brarolia.pos.db.Caja_shift
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.CajaShiftDto
import com.brarolia.pos.shared.api.dto.CajaShiftOpenedEventEnvelopeDto
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlin.uuid.Uuid

class SqlCajaShiftRepository(
    private val database: EnaroDb,
) : CajaShiftRepository {

    private val json = Json { configureJson() }

    override fun getOpenShift(branchId: String, registerId: String): CajaShiftDto? {
        // executeAsOneOrNull yields null when there is no open shift and throws if the query
        // returns more than one row.
        return database.cajaShiftQueries.currentOpen(branchId, registerId)
            .executeAsOneOrNull()
            ?.toDto()
    }

    override fun getLastClosedShift(branchId: String, registerId: String): CajaShiftDto? {
        return database.cajaShiftQueries.lastClosed(branchId, registerId)
            .executeAsOneOrNull()
            ?.toDto()
    }

    override fun openShift(
        tenantId: String,
        branchId: String,
        registerId: String,
        cashierUserId: String,
        cashierName: String,
        openingFundCents: Long,
        businessDate: String,
    ): CajaShiftDto {
        // One timestamp serves as the opened, created and updated time for the row, the envelope
        // and the queue entry, so all of them agree exactly.
        val openedAt = Clock.System.now().toString()
        // The shift and its event get separate random ids; the event id is also used as the queue
        // row's id.
        val shiftId = Uuid.random().toString()
        val eventId = Uuid.random().toString()

        val caja = CajaShiftDto(
            id = shiftId,
            branchId = branchId,
            registerId = registerId,
            businessDate = businessDate,
            cashierUserId = cashierUserId,
            cashierName = cashierName,
            openingFundCents = openingFundCents,
            openedAt = openedAt,
            status = "OPEN",
        )

        val envelope = CajaShiftOpenedEventEnvelopeDto(
            eventId = eventId,
            tenantId = tenantId,
            createdAt = openedAt,
            payload = caja,
        )

        // Serialization runs before the transaction, so a failure here writes nothing.
        val payload = json.encodeToString(CajaShiftOpenedEventEnvelopeDto.serializer(), envelope)

        database.transaction {
            database.cajaShiftQueries.insertOpen(
                id = shiftId,
                tenantId = tenantId,
                branchId = branchId,
                registerId = registerId,
                businessDate = businessDate,
                cashierUserId = cashierUserId,
                cashierName = cashierName,
                openingFundCents = openingFundCents,
                openedAt = openedAt,
                createdAt = openedAt,
                updatedAt = openedAt,
            )

            // The queue entry starts as PENDING with zero retries and a cap of ten.
            database.eventQueueQueries.insert(
                id = eventId,
                event_type = "CAJA_SHIFT_OPENED",
                payload = payload,
                status = "PENDING",
                retry_count = 0L,
                max_retries = 10L,
                created_at = openedAt,
                tenant_id = tenantId,
            )
        }

        return caja
    }

    /**
     * Maps the snake_case columns to the DTO, including closedAt and cashCloseId, which openShift
     * leaves at their default values.
     */
    private fun Caja_shift.toDto(): CajaShiftDto {
        return CajaShiftDto(
            id = id,
            branchId = branch_id,
            registerId = register_id,
            businessDate = business_date,
            cashierUserId = cashier_user_id,
            cashierName = cashier_name,
            openingFundCents = opening_fund_cents,
            openedAt = opened_at,
            status = status,
            closedAt = closed_at,
            cashCloseId = cash_close_id,
        )
    }

    private fun JsonBuilder.configureJson() {
        ignoreUnknownKeys = true
    }
}
