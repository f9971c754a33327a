/*
 * Gives the database entry point: a Transacter exposing posQueries, built from a SqlDriver through
 * the companion.
 */
package com.pos.core.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.pos.core.db.core.schema
import com.pos.core.db.core.newInstance

public interface PosDatabase : Transacter {
  public val posQueries: PosQueries

  public companion object {
    /**
     * Computed again on every read by the schema extension on this class.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = PosDatabase::class.schema

    public operator fun invoke(driver: SqlDriver): PosDatabase =
        PosDatabase::class.newInstance(driver)
  }
}
