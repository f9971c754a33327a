package com.pos.core.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Every statement the repository runs, over the schema in PosDatabaseImpl. Reads return a [Query]
 * that runs each time it is executed; writes run at once and notify the queries that read the
 * tables they touch.
 */
public class PosQueries(driver: SqlDriver) : TransacterImpl(driver) {
  // QUERIES

  /** A read with its parameters bound in order; listeners are keyed by the tables it reads. */
  private inner class RowQuery<out T : Any>(
    private val tables: Array<String>,
    private val sql: String,
    private val args: Array<out Any?>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener(*tables, listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener(*tables, listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, sql, mapper, args.size) { bindAll(args) }

    override fun toString(): String = "Pos.sq:$sql"
  }

  private fun <T : Any> query(
    tables: Array<String>,
    sql: String,
    vararg args: Any?,
    mapper: (SqlCursor) -> T,
  ): Query<T> = RowQuery(tables, sql, args, mapper)

  /** Runs one write and tells the listeners of [tables] that their rows changed. */
  private fun exec(tables: Array<String>, sql: String, vararg args: Any?): QueryResult<Long> {
    val result = driver.execute(null, sql, args.size) { bindAll(args) }
    driver.notifyListeners(*tables)
    return result
  }

  private fun SqlPreparedStatement.bindAll(args: Array<out Any?>) {
    args.forEachIndexed { i, value ->
      when (value) {
        null -> bindString(i, null)
        is Long -> bindLong(i, value)
        is Int -> bindLong(i, value.toLong())
        is Boolean -> bindBoolean(i, value)
        is Double -> bindDouble(i, value)
        is ByteArray -> bindBytes(i, value)
        else -> bindString(i, value.toString())
      }
    }
  }
}
