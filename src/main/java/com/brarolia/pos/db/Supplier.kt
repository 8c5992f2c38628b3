/*
 * Holds one row of the supplier table in column order; selectActive returns only rows whose
 * is_active equals 1.
 */
package com.brarolia.pos.db

data class Supplier(
    val id: String,
    val name: String,
    val rfc: String?,
    val phone: String?,
    val email: String?,
    val address: String?,
    val contact_name: String?,
    val notes: String?,
    val is_active: Long,
    val created_at: String,
    val updated_at: String,
)
