/*
 * One serializable row of sales per register and branch, with the total split into cash, card and
 * transfer cents.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SalesByRegisterRowDto(
    val registerId: String,
    val branchId: String,
    val salesCount: Int,
    val totalCents: Long,
    val cashTotalCents: Long,
    val cardTotalCents: Long,
    val transferTotalCents: Long,
)
