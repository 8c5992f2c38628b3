/*
 * Wraps the single nullable maximum created_at text that a query returns.
 */
package com.brarolia.pos.db

data class SelectMaxCreatedAt(
    val max_created_at: String?,
)
