/*
 * Holds one key and its value as a row of app_metadata.
 */
package com.brarolia.pos.db

public data class App_metadata(
  public val key: String,
  public val value_: String,
)
