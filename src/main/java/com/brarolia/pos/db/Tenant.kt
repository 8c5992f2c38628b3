/*
 * Holds a tenant's id, slug, business name and plan as non-null strings.
 */
package com.brarolia.pos.db

data class Tenant(
    val id: String,
    val slug: String,
    val business_name: String,
    val plan: String,
)
