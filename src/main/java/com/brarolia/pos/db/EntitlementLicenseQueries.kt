/*
 * Reads the first row of entitlement_license and writes or deletes its rows through a SqlDriver.
 * selectCurrent returns a Query whose cursor columns are passed by position to a mapper, or to the
 * Entitlement_license constructor by default. upsert and clear run a statement and then notify the
 * entitlement_license table, so queries that listen to it run again.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class EntitlementLicenseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes follow the SELECT column order. Every column except expires_at uses !!, so a
   * NULL in any of them throws. With no ORDER BY, which row LIMIT 1 returns is unspecified when
   * several rows exist.
   */
  public fun <T : Any> selectCurrent(mapper: (
    tenant_id: String,
    token: String,
    plan: String,
    features: String,
    expires_at: Long?,
    updated_at: Long,
  ) -> T): Query<T> = Query(-456_275_141, arrayOf("entitlement_license"), driver,
      "EntitlementLicense.sq", "selectCurrent",
      "SELECT entitlement_license.tenant_id, entitlement_license.token, entitlement_license.plan, entitlement_license.features, entitlement_license.expires_at, entitlement_license.updated_at FROM entitlement_license LIMIT 1")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getLong(5)!!
    )
  }

  public fun selectCurrent(): Query<Entitlement_license> = selectCurrent { tenant_id, token, plan,
      features, expires_at, updated_at ->
    Entitlement_license(
      tenant_id,
      token,
      plan,
      features,
      expires_at,
      updated_at
    )
  }

  public fun upsert(
    tenant_id: String,
    token: String,
    plan: String,
    features: String,
    expires_at: Long?,
    updated_at: Long,
  ): QueryResult<Long> {
    // If the new row conflicts with a uniqueness constraint, SQLite replaces the existing row
    // instead of failing.
    val result = driver.execute(-1_066_375_023,
        """
        |INSERT OR REPLACE INTO entitlement_license(tenant_id, token, plan, features, expires_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, tenant_id)
          bindString(1, token)
          bindString(2, plan)
          bindString(3, features)
          bindLong(4, expires_at)
          bindLong(5, updated_at)
        }
    // This runs after execute, so listeners that query again see the new row.
    notifyQueries(-1_066_375_023) { emit ->
      emit("entitlement_license")
    }
    return result
  }

  public fun clear(): QueryResult<Long> {
    // Deletes every row, so selectCurrent then finds none.
    val result = driver.execute(1_057_223_339, """DELETE FROM entitlement_license""", 0)
    notifyQueries(1_057_223_339) { emit ->
      emit("entitlement_license")
    }
    return result
  }
}
