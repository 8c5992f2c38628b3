/*
 * One register's seal record for a business date, with its status, seal and verify times, and
 * expected versus present document counts.
 */
package com.brarolia.pos.db

data class Day_seal(
    val business_date: String,
    val register_id: String,
    val branch_id: String,
    val tenant_id: String,
    val close_id: String,
    val status: String,
    val sealed_at: String?,
    val verified_at: String?,
    val documents_expected: Long,
    val documents_present: Long,
    val ack_json: String?,
    val updated_at: String,
)
