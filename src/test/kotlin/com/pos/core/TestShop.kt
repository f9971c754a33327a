/*
 * Opens a new shop database file in the given folder through PosRepository's own driver setup, and
 * builds a repository whose clock is the now field, so a test moves time just by assigning it. An
 * owner user is added at once, and item() reuses a category by exact name before adding the menu
 * item.
 */
package com.pos.core

import com.pos.core.data.PosRepository
import com.pos.core.data.Role
import com.pos.core.data.SYSTEM
import com.pos.core.db.PosDatabase
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId

/** A new shop database file in [dir], opened as the program opens it, with a clock the test moves. */
class TestShop(dir: File) {
    val zone: ZoneId = ZoneId.of("Asia/Kolkata")
    val file = File(dir, "shop.db")
    val driver = PosRepository.openDriver(file.path)
    val db = PosDatabase(driver)
    var now: Long = at(2026, 12, 14, 13, 0)
    val repo = PosRepository(db, zone, 4) { now }
    val ownerId: Long = repo.addUser("Owner", "1234", Role.OWNER, SYSTEM)

    fun at(y: Int, m: Int, d: Int, h: Int, min: Int = 0): Long =
        LocalDateTime.of(y, m, d, h, min).atZone(zone).toInstant().toEpochMilli()

    /** A category with one item at [pricePaise] (5% GST on top); returns the item id. */
    fun item(name: String, pricePaise: Long, category: String = "Mains"): Long {
        val cat = repo.allCategories().firstOrNull { it.name == category }?.id
            ?: repo.addCategory(category, actor = "Owner")
        return repo.addMenuItem(cat, name, pricePaise, actor = "Owner")
    }
}
