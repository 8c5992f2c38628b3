/*
 * Product fields sent on creation, with categories given by id and unit conversions and price
 * tiers as input types that carry no ids.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateProductRequest(
    val name: String,
    val sku: String,
    val barcode: String?,
    val description: String?,
    val baseUnit: String,
    val sellsByWeight: Boolean,
    val minStock: Double,
    val imageUrl: String?,
    val categoryIds: List<String>,
    val conversions: List<UnitConversionInput>,
    val priceTiers: List<PriceTierInput>,
)
