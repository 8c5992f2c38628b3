package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Null fields keep the product's current value. */
@Serializable
data class UpdateProductRequest(
    val name: String? = null,
    val sku: String? = null,
    val barcode: String? = null,
    val description: String? = null,
    val baseUnit: String? = null,
    val sellsByWeight: Boolean? = null,
    val minStock: Double? = null,
    val isActive: Boolean? = null,
    val imageUrl: String? = null,
    val categoryIds: List<String>? = null,
    val conversions: List<UnitConversionInput>? = null,
    val priceTiers: List<PriceTierInput>? = null,
)
