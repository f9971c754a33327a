/*
 * Opens the on-disk SQLite store over JDBC, enforcing foreign keys and using write-ahead logging,
 * and hands the driver the schema to set up.
 */
package com.pos.core.data

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver

import com.pos.core.db.PosDatabase

import java.util.Properties

/** Open the on-disk SQLite store at [path]. */
fun openPlatformDriver(path: String): SqlDriver {
    val props = Properties().apply {
        put("foreign_keys", "true")
        put("journal_mode", "WAL")
        // Waits up to 5000 milliseconds on a locked database before a call fails.
        put("busy_timeout", "5000")
    }
    return JdbcSqliteDriver("jdbc:sqlite:$path", props, PosDatabase.Schema)
}
