/*
 * List-row view of a product, with its categories flattened to names, updatedAt as an Instant and
 * a nullable base price in cents.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ProductSummaryDto(
    val id: String,
    val name: String,
    val sku: String,
    val barcode: String?,
    val baseUnit: String,
    val sellsByWeight: Boolean,
    val isActive: Boolean,
    val categoryNames: List<String>,
    val updatedAt: Instant,
    val basePriceCents: Long?,
)
