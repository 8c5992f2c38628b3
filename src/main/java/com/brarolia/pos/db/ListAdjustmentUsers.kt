/*
 * Pairs a required user id string with a nullable user name.
 */
package com.brarolia.pos.db

data class ListAdjustmentUsers(
    val user_id: String,
    val user_name: String?
)
