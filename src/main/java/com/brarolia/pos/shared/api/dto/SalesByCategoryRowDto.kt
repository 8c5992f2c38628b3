/*
 * One serializable row of a sales-by-category report; categoryId is nullable, so a row can carry
 * no category id.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SalesByCategoryRowDto(
    val categoryId: String?,
    val categoryName: String,
    val productCount: Int,
    val unitsSold: Double,
    val totalCents: Long,
    val percentage: Double,
)
