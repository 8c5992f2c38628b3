/*
 * Stores and reads a single authentication session row in the auth_token table, holding tokens,
 * expiry, tenant, user and role fields. Every write uses the fixed id 1 and selectCurrent reads
 * only id 1, so the table acts as one slot that upsert overwrites and clear empties. Both writes
 * notify the auth_token table, so a live selectCurrent query re-runs after either one.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class AuthTokenQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns zero or one row, since only id 1 is read. The mapper receives the columns in select
   * order, and a NULL in any of them throws at the !! assertion.
   */
  public fun <T : Any> selectCurrent(mapper: (
    id: Long,
    access_token: String,
    refresh_token: String,
    expires_at: Long,
    tenant_id: String,
    tenant_slug: String,
    user_id: String,
    user_name: String,
    user_email: String,
    role_id: String,
    role_name: String,
    role_permissions: String,
    perms_version: String,
  ) -> T): Query<T> = Query(-980_064_834, arrayOf("auth_token"), driver, "AuthToken.sq",
      "selectCurrent", """
  |SELECT auth_token.id, auth_token.access_token, auth_token.refresh_token, auth_token.expires_at, auth_token.tenant_id, auth_token.tenant_slug, auth_token.user_id, auth_token.user_name, auth_token.user_email, auth_token.role_id, auth_token.role_name, auth_token.role_permissions, auth_token.perms_version FROM auth_token WHERE id = 1
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12)!!
    )
  }

  /**
   * Passes all thirteen values positionally into Auth_token, so the order here must match its
   * constructor.
   */
  public fun selectCurrent(): Query<Auth_token> = selectCurrent { id, access_token, refresh_token,
      expires_at, tenant_id, tenant_slug, user_id, user_name, user_email, role_id, role_name,
      role_permissions, perms_version ->
    Auth_token(
      id,
      access_token,
      refresh_token,
      expires_at,
      tenant_id,
      tenant_slug,
      user_id,
      user_name,
      user_email,
      role_id,
      role_name,
      role_permissions,
      perms_version
    )
  }

  public fun upsert(
    access_token: String,
    refresh_token: String,
    expires_at: Long,
    tenant_id: String,
    tenant_slug: String,
    user_id: String,
    user_name: String,
    user_email: String,
    role_id: String,
    role_name: String,
    role_permissions: String,
    perms_version: String,
  ): QueryResult<Long> {
    // The id is the literal 1 rather than a parameter, so the twelve placeholders start at
    // access_token and each call replaces the previous session row.
    val result = driver.execute(-1_198_896_274, """
        |INSERT OR REPLACE INTO auth_token(
        |    id, access_token, refresh_token, expires_at, tenant_id, tenant_slug,
        |    user_id, user_name, user_email, role_id, role_name, role_permissions, perms_version
        |)
        |VALUES (1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
          // Bind indices are zero-based and follow the placeholder order: index 2 is expires_at,
          // the only Long, and index 11 is perms_version.
          bindString(0, access_token)
          bindString(1, refresh_token)
          bindLong(2, expires_at)
          bindString(3, tenant_id)
          bindString(4, tenant_slug)
          bindString(5, user_id)
          bindString(6, user_name)
          bindString(7, user_email)
          bindString(8, role_id)
          bindString(9, role_name)
          bindString(10, role_permissions)
          bindString(11, perms_version)
        }
    notifyQueries(-1_198_896_274) { emit ->
      emit("auth_token")
    }
    return result
  }

  public fun clear(): QueryResult<Long> {
    // Deletes every row without parameters, leaving selectCurrent empty until the next upsert.
    val result = driver.execute(-1_025_261_522, """DELETE FROM auth_token""", 0)
    notifyQueries(-1_025_261_522) { emit ->
      emit("auth_token")
    }
    return result
  }
}
