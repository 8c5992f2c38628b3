/*
 * Compact search hit for a product; the price and stock values are nullable and must be handled as
 * absent.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProductSearchResultDto(
    val id: String,
    val name: String,
    val sku: String,
    val barcode: String?,
    val baseUnit: String,
    val basePriceCents: Long?,
    /** Null when the stock is unknown. */
    val availableStock: Double?,
    val minimumStock: Double?,
)
