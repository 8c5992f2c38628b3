/*
 * Reads and writes the tenant table through a SqlDriver, turning rows into Tenant values or
 * caller-built types. Each write runs its statement first and then notifies listeners on "tenant",
 * so a live selectCurrent query re-runs and sees the change after upsert or clear.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class TenantQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * LIMIT 1 with no ORDER BY returns one row, and which row is not fixed if several exist. Every
   * column is read with !!, so a null column would throw here.
   */
  public fun <T : Any> selectCurrent(mapper: (
    id: String,
    slug: String,
    business_name: String,
    plan: String,
  ) -> T): Query<T> = Query(-785007707, arrayOf("tenant"), driver, "Tenant.sq", "selectCurrent",
      "SELECT tenant.id, tenant.slug, tenant.business_name, tenant.plan FROM tenant LIMIT 1") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun selectCurrent(): Query<Tenant> = selectCurrent { id, slug, business_name, plan ->
    Tenant(
      id,
      slug,
      business_name,
      plan
    )
  }

  /**
   * INSERT OR REPLACE replaces a row that conflicts on a unique constraint instead of failing, so
   * calling it again with the same key updates the row in place.
   */
  public fun upsert(
    id: String,
    slug: String,
    business_name: String,
    plan: String,
  ): QueryResult<Long> {
    val result = driver.execute(121879399, """
        |INSERT OR REPLACE INTO tenant(id, slug, business_name, plan)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, id)
          bindString(1, slug)
          bindString(2, business_name)
          bindString(3, plan)
        }
    // The notification comes after execute so that re-querying listeners read the new row.
    notifyQueries(121879399) { emit ->
      emit("tenant")
    }
    return result
  }

  /**
   * Deletes every tenant row.
   */
  public fun clear(): QueryResult<Long> {
    val result = driver.execute(-844108523, """DELETE FROM tenant""", 0)
    notifyQueries(-844108523) { emit ->
      emit("tenant")
    }
    return result
  }
}
