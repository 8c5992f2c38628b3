/*
 * Stores and reads one store's customers in the local database, and derives each customer's sale
 * history, purchase totals and product suggestions. Every save goes through updateCustomer, which
 * cleans the input and builds a CustomerDto. Inside one transaction it then writes both the
 * customer row and a CUSTOMER_UPSERTED event envelope through EntityStateWriter. setActive goes
 * through the same path with the stored fields. Rows are mapped back to CustomerDto by toDto, and
 * suggestionsFor hands filtered affinity rows to RecentItemRanker for scoring.
 */
package com.brarolia.pos.customer

import com.brarolia.pos.customer.model.RecentItemRanker
import com.brarolia.pos.sync.EntityStateWriter
import com.brarolia.pos.db.Customer
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.CustomerDto
import com.brarolia.pos.shared.api.dto.CustomerUpsertedEventEnvelopeDto
import com.brarolia.pos.shared.api.util.PhoneNormalizer
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.uuid.Uuid

class DbCustomerRepository(
    private val database: EnaroDb,
    private val stats: RecentItemRanker,
) : CustomerRepository {
    /**
     * Encodes the event envelope; ignoreUnknownKeys only matters when decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun searchCustomers(
        storeId: String,
        query: String,
    ): List<CustomerDto> = database.customerQueries.search(storeId, query.trim()).executeAsList().map { it.toDto() }

    override suspend fun listCustomers(storeId: String): List<CustomerDto> = database.customerQueries.selectAll(storeId).executeAsList().map { it.toDto() }

    override fun findByPhone(
        storeId: String,
        phone: String,
        excludeId: String?,
    ): CustomerDto? {
        // A blank phone never matches, so it returns null without querying.
        if (phone.isBlank()) return null
        val existing = database.customerQueries.findByPhone(storeId, phone).executeAsOneOrNull() ?: return null
        // A match whose id equals excludeId counts as no match. With excludeId null, any match is
        // returned.
        return if (existing.id == excludeId) null else existing.toDto()
    }

    override suspend fun updateCustomer(
        storeId: String,
        customerId: String?,
        name: String,
        phone: String?,
        email: String?,
        notes: String?,
        active: Boolean,
    ): CustomerDto {
        val now = Clock.System.now().toString()
        // A null customerId means a new customer and gets a fresh random id.
        val id = customerId ?: Uuid.random().toString()
        // An existing customer keeps its stored created_at. A new id, or a customerId with no
        // stored row, uses now.
        val createdAt = customerId?.let { database.customerQueries.selectById(it).executeAsOneOrNull()?.created_at } ?: now
        val cleanName = name.trim()
        // Phone, email and notes that trim to empty become null, so "  " is stored as null and not
        // as an empty string.
        val cleanPhone = phone?.trim()?.takeIf { it.isNotBlank() }
        val normalizedPhone = PhoneNormalizer.normalize(cleanPhone)
        val cleanEmail = email?.trim()?.takeIf { it.isNotBlank() }
        val cleanNotes = notes?.trim()?.takeIf { it.isNotBlank() }
        val dto = CustomerDto(
            id = id,
            name = cleanName,
            phone = cleanPhone,
            phoneNormalized = normalizedPhone,
            email = cleanEmail,
            notes = cleanNotes,
            isActive = active,
            createdAt = createdAt,
            updatedAt = now,
        )
        // The row write and the event write share one transaction, so both are committed or
        // neither is.
        database.transaction {
            saveInTransaction(dto = dto, storeId = storeId, now = now, existingId = customerId)
        }
        return dto
    }

    override suspend fun setActive(
        storeId: String,
        customerId: String,
        active: Boolean,
    ) {
        // An unknown id returns silently without writing anything.
        val existing = database.customerQueries.selectById(customerId).executeAsOneOrNull() ?: return
        // The stored name, phone, email and notes are passed back through updateCustomer's
        // cleaning. Only the active flag and updatedAt change, and a new event is queued.
        updateCustomer(
            storeId = storeId,
            customerId = customerId,
            name = existing.name,
            phone = existing.phone,
            email = existing.email,
            notes = existing.notes,
            active = active,
        )
    }

    override suspend fun listSales(
        customerId: String,
        pageSize: Long,
        before: Long,
    ): List<SaleSummary> {
        // This set covers every sale with a return, not only this customer's, and it is loaded
        // before the page query.
        val returnedSaleIds =
            database.saleReturnQueries
                .selectSaleIdsWithReturns()
                .executeAsList()
                .toSet()
        // The query reads up to pageSize rows.
        return database.saleQueries
            .selectByCustomer(customerId, pageSize, before)
            .executeAsList()
            .map { sale ->
                SaleSummary(
                    saleId = sale.id,
                    folio = sale.folio,
                    createdAt = sale.created_at,
                    totalCents = sale.total_cents,
                    hasReturn = sale.id in returnedSaleIds,
                )
            }
    }

    override fun getCustomerAggregates(customerId: String): CustomerAggregates {
        // executeAsOne requires the aggregate query to yield exactly one row.
        val aggregates = database.saleQueries.customerAggregates(customerId).executeAsOne()
        return CustomerAggregates(aggregates.purchase_count, aggregates.total_cents, aggregates.last_purchase_at)
    }

    override suspend fun suggestionsFor(
        storeId: String,
        now: Instant,
    ): List<ScoredSuggestion> {
        // Only purchases from the last 90 days count toward suggestions.
        val cutoffEpoch =
            now
                .minus(90.toDuration(DurationUnit.DAYS))
                .toString()
        val rows =
            database.saleQueries
                .selectProductAffinity(storeId, cutoffEpoch)
                .executeAsList()
                .mapNotNull { row ->
                    val last = row.last_purchase_at ?: return@mapNotNull null
                    AffinityRow(
                        productId = row.product_id,
                        name = row.name,
                        sku = row.sku,
                        baseUnit = row.base_unit,
                        sellsByWeight = row.sells_by_weight == 1L,
                        distinctSales = row.distinct_sales,
                        lastPurchaseAt = last,
                    )
                }
        // Returning early also skips the eligibility query, which would otherwise get an empty id
        // list.
        if (rows.isEmpty()) return emptyList()
        val eligibleIds =
            database.customerQueries
                .selectEligibleProductIds(rows.map { it.productId })
                .executeAsList()
                .toSet()
        // Only rows whose product id is in the eligible set pass the filter, and at most 5 are
        // requested.
        return stats.rankItems(
            rows = rows,
            now = now,
            searchFilter = { it in eligibleIds },
            limit = 5,
        )
    }

    private fun saveInTransaction(
        dto: CustomerDto,
        storeId: String,
        now: String,
        existingId: String?,
    ) {
        database.customerQueries.upsert(
            id = dto.id,
            tenant_id = storeId,
            name = dto.name,
            phone = dto.phone,
            phone_normalized = dto.phoneNormalized,
            email = dto.email,
            notes = dto.notes,
            is_active = if (dto.isActive) 1L else 0L,
            created_at = dto.createdAt,
            updated_at = dto.updatedAt,
            synced_at = null,
        )
        // Each save gets its own event id, even for the same customer.
        val eventId = Uuid.random().toString()
        val envelope =
            CustomerUpsertedEventEnvelopeDto(
                eventId = eventId,
                storeId = storeId,
                createdAt = now,
                payload = dto,
            )
        EntityStateWriter.replaceEntityState(
            database.eventQueueQueries,
            eventId,
            "CUSTOMER_UPSERTED",
            dto.id,
            json.encodeToString(CustomerUpsertedEventEnvelopeDto.serializer(), envelope),
            storeId,
            existingId == null,
            now,
        )
    }

    private fun Customer.toDto(): CustomerDto =
        CustomerDto(
            id = id,
            name = name,
            phone = phone,
            phoneNormalized = phone_normalized,
            email = email,
            notes = notes,
            isActive = is_active == 1L,
            createdAt = created_at,
            updatedAt = updated_at,
        )
}
