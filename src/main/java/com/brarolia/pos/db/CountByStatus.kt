/*
 * Pairs a status string with its Long count, and equality compares both.
 */
package com.brarolia.pos.db

data class CountByStatus (
  val status: String,
  val count: Long
)
