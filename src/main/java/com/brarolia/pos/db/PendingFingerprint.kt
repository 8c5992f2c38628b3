/*
 * Pairs a Long count with a String newest value as one comparable data value.
 */
package com.brarolia.pos.db

data class PendingFingerprint(
  val count: Long,
  val newest: String,
)
