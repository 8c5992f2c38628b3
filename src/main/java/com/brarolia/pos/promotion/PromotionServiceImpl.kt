/*
 * Stores promotions through the generated promotion queries and queues an outbound sync event for
 * the current tenant after each change. Create, update, status change and delete each write the
 * row, read it back, map it with toDto and pass the result to enqueueUpsertEvent. recordUsage
 * instead increments the usage counters and inserts a usage event inside one transaction. toDto
 * works out the effective status from the manual status, the schedule window and the usage limits
 * at the caller's now, and looks up product and category names from the cached tables. No event is
 * queued when there is no current tenant row.
 */
package com.brarolia.pos.promotion

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.db.Promotion
import com.brarolia.pos.shared.api.dto.CreatePromotionRequest
import com.brarolia.pos.shared.api.dto.PromotionDto
import com.brarolia.pos.shared.api.dto.PromotionUpsertedEventEnvelopeDto
import com.brarolia.pos.shared.api.dto.PromotionUsageEventEnvelopeDto
import com.brarolia.pos.shared.api.dto.PromotionUsagePayload
import com.brarolia.pos.shared.api.dto.UpdatePromotionRequest
import com.brarolia.pos.shared.api.pricing.PromotionEngine
import com.brarolia.pos.shared.api.pricing.PromotionManualStatus
import com.brarolia.pos.shared.api.pricing.PromotionStatusResolver
import com.brarolia.pos.sync.EntityStateWriter
import kotlin.uuid.Uuid
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

class PromotionServiceImpl(
    private val database: EnaroDb,
) : PromotionService {
    /**
     * Shared encoder for both event envelopes; ignoreUnknownKeys only affects decoding, so it
     * changes nothing in the JSON written here.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Each row is mapped with toDto, so each element can cost up to two extra name lookups, and
     * its status is resolved against the given now.
     */
    override fun listPromotions(now: Long): List<PromotionDto> =
        database.promotionQueries.selectAll().executeAsList().map { it.toDto(now) }

    override fun createPromotion(request: CreatePromotionRequest, createdBy: String, now: Long): PromotionDto {
        // Ids are random UUID strings generated here and passed to the insert, not assigned by the
        // database.
        val id = Uuid.random().toString()
        // publishImmediately selects PUBLISHED, otherwise DRAFT; callers still see an effective
        // status derived later in toDto.
        val status = if (request.publishImmediately) PromotionManualStatus.PUBLISHED else PromotionManualStatus.DRAFT
        // The name is trimmed, and a description that is blank after trimming is stored as null,
        // so "  " becomes null; maxApplications is widened to Long for the column.
        database.promotionQueries.insert(
            id = id,
            name = request.name.trim(),
            description = request.description?.trim()?.takeIf(String::isNotBlank),
            discount_type = request.discountType,
            discount_value = request.discountValue,
            scope = request.scope,
            product_id = request.productId,
            category_id = request.categoryId,
            manual_status = status.name,
            priority = request.priority,
            starts_at = request.startsAt,
            ends_at = request.endsAt,
            max_applications = request.maxApplications?.toLong(),
            max_discount_cents = request.maxDiscountCents,
            created_by = createdBy,
            created_at = now,
            updated_at = now,
        )
        // The row is read back rather than built from the request, so the DTO carries stored
        // values such as the usage counters the insert does not set; the event uses isCreate =
        // true.
        return database.promotionQueries.selectById(id).executeAsOne().toDto(now).also {
            enqueueUpsertEvent(it, isCreate = true)
        }
    }

    override fun updatePromotion(id: String, request: UpdatePromotionRequest, now: Long): PromotionDto? {
        // An unknown id returns null before anything is written.
        val current = database.promotionQueries.selectById(id).executeAsOneOrNull() ?: return null
        // Every editable field comes from the request except manual_status, which is copied from
        // the current row, so the manual status changes only through changeManualStatus.
        database.promotionQueries.updateFields(
            name = request.name.trim(),
            description = request.description?.trim()?.takeIf(String::isNotBlank),
            discount_type = request.discountType,
            discount_value = request.discountValue,
            scope = request.scope,
            product_id = request.productId,
            category_id = request.categoryId,
            manual_status = current.manual_status,
            priority = request.priority,
            starts_at = request.startsAt,
            ends_at = request.endsAt,
            max_applications = request.maxApplications?.toLong(),
            max_discount_cents = request.maxDiscountCents,
            updated_at = now,
            id = id,
        )
        return database.promotionQueries.selectById(id).executeAsOne().toDto(now).also {
            enqueueUpsertEvent(it, isCreate = false)
        }
    }

    override fun changeManualStatus(id: String, manualStatus: PromotionManualStatus, now: Long): PromotionDto? {
        // This is only an existence check; the row read here is discarded, and the status is
        // stored by its enum name.
        database.promotionQueries.selectById(id).executeAsOneOrNull() ?: return null
        database.promotionQueries.setManualStatus(manualStatus.name, now, id)
        return database.promotionQueries.selectById(id).executeAsOne().toDto(now).also {
            enqueueUpsertEvent(it, isCreate = false)
        }
    }

    override fun deletePromotion(id: String, now: Long) {
        // The row is read before the soft delete so its last state can be sent; an unknown id
        // still runs softDelete and queues nothing.
        val current = database.promotionQueries.selectById(id).executeAsOneOrNull()
        database.promotionQueries.softDelete(now, now, id)
        if (current != null) {
            // The DTO comes from the row as it was before the delete, so deletedAt is filled in by
            // copy with the same now that was passed to softDelete.
            val dto = current.toDto(now).copy(deletedAt = now)
            enqueueUpsertEvent(dto, isCreate = false)
        }
    }

    override fun recordUsage(id: String, appliedDiscountCents: Long, now: Long) {
        // The tenant is read outside the transaction; with no current tenant the counters still
        // grow but no usage event is written.
        val tenantId = currentTenantId()
        // The counter increment and the event insert share one transaction, so either both are
        // stored or neither is.
        database.transaction {
            database.promotionQueries.incrementUsage(appliedDiscountCents, now, id)
            if (tenantId != null) {
                val eventId = Uuid.random().toString()
                // occurredAt comes from the system clock as an ISO-8601 string, not from the now
                // parameter, which only stamps the promotion row.
                val occurredAt = Clock.System.now().toString()
                // Each call reports one application and the discount actually applied as deltas;
                // for example, a 250-cent discount gives applicationsDelta 1 and
                // discountDeltaCents 250.
                val envelope = PromotionUsageEventEnvelopeDto(
                    eventId = eventId,
                    tenantId = tenantId,
                    occurredAt = occurredAt,
                    payload = PromotionUsagePayload(
                        promotionId = id,
                        applicationsDelta = 1,
                        discountDeltaCents = appliedDiscountCents,
                    ),
                )
                // The usage event goes straight into the queue as PENDING with a limit of 10
                // retries.
                database.eventQueueQueries.insert(
                    id = eventId,
                    event_type = "PROMOTION_USAGE_INCREMENTED",
                    payload = json.encodeToString(PromotionUsageEventEnvelopeDto.serializer(), envelope),
                    status = "PENDING",
                    retry_count = 0,
                    max_retries = 10,
                    created_at = occurredAt,
                    tenant_id = tenantId,
                )
            }
        }
    }

    /**
     * Only the categories returned by selectActive are offered.
     */
    override fun listCategoryOptions(): List<PromotionService.CategoryOption> =
        database.cachedCategoryQueries.selectActive().executeAsList()
            .map { PromotionService.CategoryOption(id = it.id, name = it.name) }

    /**
     * The product and category ids are carried beside each candidate; valueOf throws
     * IllegalArgumentException if a stored discount_type or scope matches no enum constant.
     */
    override fun listEvaluablePromotions(now: Long): List<PromotionService.EvaluablePromotion> =
        database.promotionQueries.selectEvaluable(now).executeAsList().map { row ->
            PromotionService.EvaluablePromotion(
                candidate = PromotionEngine.PromotionCandidate(
                    id = row.id,
                    name = row.name,
                    discountType = PromotionEngine.DiscountType.valueOf(row.discount_type),
                    discountValue = row.discount_value,
                    priority = row.priority.toInt(),
                    scope = PromotionEngine.PromotionScope.valueOf(row.scope),
                ),
                productId = row.product_id,
                categoryId = row.category_id,
            )
        }

    private fun com.brarolia.pos.db.Promotion.toDto(now: Long): PromotionDto {
        // valueOf throws if manual_status holds a name outside PromotionManualStatus.
        val manual = PromotionManualStatus.valueOf(manual_status)
        // The result depends on now as well as on the stored fields, so the same row can map to
        // different statuses at different times.
        val effective = PromotionStatusResolver.resolve(
            manualStatus = manual,
            startsAt = starts_at,
            endsAt = ends_at,
            currentApplications = current_applications.toInt(),
            maxApplications = max_applications?.toInt(),
            currentDiscountCents = current_discount_cents,
            maxDiscountCents = max_discount_cents,
            now = now,
        )
        // productName and categoryName are null when the id is null or no cached row matches;
        // eligibleForOrderDiscount is always false here.
        return PromotionDto(
            id = id,
            name = name,
            description = description,
            discountType = discount_type,
            discountValue = discount_value,
            scope = scope,
            productId = product_id,
            productName = product_id?.let { database.cachedProductQueries.selectById(it).executeAsOneOrNull()?.name },
            categoryId = category_id,
            categoryName = category_id?.let { database.cachedCategoryQueries.selectById(it).executeAsOneOrNull()?.name },
            manualStatus = manual.name,
            status = effective.name,
            priority = priority.toInt(),
            eligibleForOrderDiscount = false,
            startsAt = starts_at,
            endsAt = ends_at,
            maxApplications = max_applications?.toInt(),
            maxDiscountCents = max_discount_cents,
            currentApplications = current_applications.toInt(),
            currentDiscountCents = current_discount_cents,
            createdBy = created_by,
            createdAt = created_at,
            updatedAt = updated_at,
            deletedAt = deleted_at,
        )
    }

    private fun enqueueUpsertEvent(promotion: PromotionDto, isCreate: Boolean) {
        // Nothing is queued when there is no current tenant.
        val tenantId = currentTenantId() ?: return
        val eventId = Uuid.random().toString()
        val occurredAt = Clock.System.now().toString()
        val envelope = PromotionUpsertedEventEnvelopeDto(
            eventId = eventId,
            tenantId = tenantId,
            occurredAt = occurredAt,
            payload = promotion,
        )
        // Upsert events are written through EntityStateWriter, which receives the promotion id and
        // the isCreate flag as well as the serialized envelope, rather than inserted into the
        // queue directly.
        EntityStateWriter.replaceEntityState(
            database.eventQueueQueries,
            eventId,
            "PROMOTION_UPSERTED",
            promotion.id,
            json.encodeToString(PromotionUpsertedEventEnvelopeDto.serializer(), envelope),
            tenantId,
            isCreate,
            occurredAt,
        )
    }

    /**
     * executeAsOneOrNull returns null when selectCurrent finds no tenant row.
     */
    private fun currentTenantId(): String? = database.tenantQueries.selectCurrent().executeAsOneOrNull()?.id
}
