/*
 * Holds one user's id and name as an immutable value.
 */
package com.brarolia.pos.db

public data class ActiveUsers(
  public val id: String,
  public val name: String,
)
