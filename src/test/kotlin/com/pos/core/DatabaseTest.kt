/*
 * Checks the SQLite file the repository creates: its schema version and objects, and that its rows
 * survive being opened again. It also checks step-by-step migration from a version 1 script, and
 * dated backups with pruning of old ones. Shapes are read over a plain JDBC connection, apart from
 * the repository, so that a migrated file and a new one can be compared object by object.
 */
package com.pos.core

import com.pos.core.data.OrderType
import com.pos.core.data.PosRepository
import com.pos.core.data.Role
import com.pos.core.db.PosDatabase
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.sql.DriverManager
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DatabaseTest {
    @TempDir
    lateinit var dir: File

    /** Tables with their columns, indexes and triggers, and the schema version, read with plain JDBC. */
    private fun shape(file: File): Pair<Long, Set<String>> = DriverManager.getConnection("jdbc:sqlite:${file.path}").use { c ->
        val version = c.createStatement().executeQuery("PRAGMA user_version").use { it.next(); it.getLong(1) }
        // Collects "type name" for every schema object not named sqlite_, plus "column table.col"
        // for each table column, and pairs the set with user_version.
        val objects = mutableSetOf<String>()
        val names = c.createStatement().executeQuery(
            "SELECT type, name FROM sqlite_master WHERE name NOT LIKE 'sqlite_%'",
        ).use { rs -> generateSequence { if (rs.next()) rs.getString(1) to rs.getString(2) else null }.toList() }
        for ((type, name) in names) {
            objects += "$type $name"
            // Column 2 of table_info is the column name.
            if (type == "table") c.createStatement().executeQuery("PRAGMA table_info($name)").use { rs ->
                while (rs.next()) objects += "column $name.${rs.getString(2)}"
            }
        }
        version to objects
    }

    @Test
    fun `a new file gets schema 15 and keeps its rows when opened again`() {
        val shop = TestShop(dir)
        val billId = shop.repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        // The repository's connection is closed before the file is read again on new connections.
        shop.driver.close()

        val (version, objects) = shape(shop.file)
        assertEquals(15L, version)
        assertTrue("table wa_message" in objects && "column menu_item.hsn" in objects)
        assertTrue("index stock_entry_item_at" in objects && "trigger bill_closed_frozen" in objects)

        // Opening the same file again keeps its rows: the bill still has number 1 and the owner
        // user remains.
        val again = PosRepository(PosDatabase(PosRepository.openDriver(shop.file.path)))
        assertEquals(1L, again.bill(billId)?.bill_no)
        assertEquals(listOf("Owner"), again.users().map { it.name })
    }

    @Test
    fun `an older file is migrated step by step to the shape of a new one`() {
        val old = File(dir, "old.db")
        DriverManager.getConnection("jdbc:sqlite:${old.path}").use { c ->
            val script = javaClass.getResource("/schema-v1.sql")!!.readText()
                .lines().filterNot { it.startsWith("--") }.joinToString("\n")
            // Comment lines are dropped first and statements split on ";\n", so each statement
            // must end a line with its semicolon.
            script.split(";\n").filter { it.isNotBlank() }.forEach { c.createStatement().execute(it) }
            c.createStatement().execute("INSERT INTO app_user(name, role, pin_hash) VALUES ('Old owner', 'OWNER', 'x:y')")
            c.createStatement().execute(
                "INSERT INTO bill(bill_no, order_type, created_at, created_by) VALUES (7, 'TAKEAWAY', 1000, 'Old owner')",
            )
            // Marks the file as version 1, so opening it runs every migration from there.
            c.createStatement().execute("PRAGMA user_version = 1")
        }
        val repo = PosRepository(PosDatabase(PosRepository.openDriver(old.path)))
        // Rows written under the old schema survive the migration.
        assertEquals(7L, repo.openBills().single().bill_no)
        assertEquals(Role.OWNER.name, repo.allUsers().single().role)

        // Built in its own folder, apart from the old file.
        val fresh = TestShop(File(dir, "new").apply { mkdirs() })
        fresh.driver.close()
        // The migrated file must match a new one in version, tables, columns, indexes and
        // triggers.
        assertEquals(shape(fresh.file), shape(old))
    }

    @Test
    fun `backup writes a dated snapshot and keeps only the newest ones`() {
        val shop = TestShop(dir)
        val backups = File(dir, "backups")
        // Three daily backups with keep = 2: the oldest snapshot is gone once the third is
        // written.
        for (day in 1..3) PosRepository.backup(shop.driver, backups, LocalDate.of(2026, 12, day), keep = 2)

        assertEquals(listOf("pos-2026-12-02.db", "pos-2026-12-03.db"), backups.list()!!.sorted())
        // A snapshot is a whole database that opens and still has users.
        val restored = PosRepository(PosDatabase(PosRepository.openDriver(File(backups, "pos-2026-12-03.db").path)))
        assertTrue(restored.hasUsers())
    }
}
