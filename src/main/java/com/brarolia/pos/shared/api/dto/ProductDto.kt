/*
 * Full product with nested categories, unit conversions and price tiers; createdAt and updatedAt
 * decode as kotlinx-datetime Instant values from ISO-8601 text, and a missing extraData decodes as
 * an empty map.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ProductDto(
    val id: String,
    val name: String,
    val sku: String,
    val barcode: String?,
    val description: String?,
    val baseUnit: String,
    val sellsByWeight: Boolean,
    val minStock: Double,
    val isActive: Boolean,
    val imageUrl: String?,
    val categories: List<CategoryDto>,
    val conversions: List<UnitConversionDto>,
    val priceTiers: List<PriceTierDto>,
    val createdAt: Instant,
    val updatedAt: Instant,
    val extraData: Map<String, String> = emptyMap(),
)
