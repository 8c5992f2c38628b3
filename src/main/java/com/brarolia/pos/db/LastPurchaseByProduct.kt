/*
 * Pairs a required product id with a nullable date string and nullable supplier name.
 */
package com.brarolia.pos.db

data class LastPurchaseByProduct(
    val product_id: String,
    val last_date: String?,
    val supplier_name: String?
)
