/*
 * Applies a promotion pulled from the server to the local table. When SyncHelper reports blocking
 * events for the id, nothing is written and false is returned. Otherwise the existing row is
 * looked up by id. If there is no row, the promotion is inserted. If there is one, it is updated,
 * which leaves created_by and created_at as stored.
 */
package com.brarolia.pos.sync2

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.PromotionDto

class PromotionSync(private val database: EnaroDb) {

    fun savePromotion(dto: PromotionDto): Boolean {
        // This is checked before any lookup, so a blocked promotion is neither inserted nor
        // updated.
        if (SyncHelper.hasBlockingEvents(database, dto.id)) return false

        // The stored row is kept because the update path falls back to its updated_at.
        val existing = database.promotionQueries.selectAnyById(dto.id).executeAsOneOrNull()
        if (existing == null) {
            // On insert, a missing created_at or updated_at becomes 0, and priority and the
            // application counts are widened to Long.
            database.promotionQueries.insertFromServerIfAbsent(
                id = dto.id,
                name = dto.name,
                description = dto.description,
                discount_type = dto.discountType,
                discount_value = dto.discountValue,
                scope = dto.scope,
                product_id = dto.productId,
                category_id = dto.categoryId,
                manual_status = dto.manualStatus,
                priority = dto.priority.toLong(),
                starts_at = dto.startsAt,
                ends_at = dto.endsAt,
                max_applications = dto.maxApplications?.toLong(),
                max_discount_cents = dto.maxDiscountCents,
                current_applications = dto.currentApplications.toLong(),
                current_discount_cents = dto.currentDiscountCents,
                created_by = dto.createdBy,
                created_at = dto.createdAt ?: 0,
                updated_at = dto.updatedAt ?: 0,
                deleted_at = dto.deletedAt
            )
            return true
        }

        // When the server sends no updatedAt, the stored value is reused; for example, a null
        // dto.updatedAt with a stored updated_at of 500 keeps 500.
        database.promotionQueries.updateFromServer(
            name = dto.name,
            description = dto.description,
            discount_type = dto.discountType,
            discount_value = dto.discountValue,
            scope = dto.scope,
            product_id = dto.productId,
            category_id = dto.categoryId,
            manual_status = dto.manualStatus,
            priority = dto.priority.toLong(),
            starts_at = dto.startsAt,
            ends_at = dto.endsAt,
            max_applications = dto.maxApplications?.toLong(),
            max_discount_cents = dto.maxDiscountCents,
            current_applications = dto.currentApplications.toLong(),
            current_discount_cents = dto.currentDiscountCents,
            updated_at = dto.updatedAt ?: existing.updated_at,
            deleted_at = dto.deletedAt,
            id = dto.id
        )
        return true
    }
}
