package com.pos.core.db.core

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.pos.core.db.PosDatabase
import kotlin.reflect.KClass

/**
 * Lets callers reach the schema and a new database through PosDatabase::class.
 */
public val KClass<PosDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = PosDatabaseImpl.Schema

public fun KClass<PosDatabase>.newInstance(driver: SqlDriver): PosDatabase =
    PosDatabaseImpl(driver)
