package com.pos.core.data

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.pos.core.db.Menu_item
import com.pos.core.db.PosDatabase
import com.pos.core.db.PosQueries
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.util.Base64
import java.util.Properties
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

// This excerpt is one part of the PosRepository class. It holds the transaction bodies
// that run category, menu, table, inventory and user edits, plus the PIN and backup helpers.
// Members used here but declared in other parts of the class:
//   private fun requireCodesFree(shortCode: String?, numCode: String?, selfId: Long?)
//   private fun makeRoomForSort(sortOrder: Long, selfId: Long?, actor: String)
//   private fun audit(actor: String, action: String, entity: String, id: Long, detail: String?)
class PosRepository(
    driver: SqlDriver,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    private val q: PosQueries = PosDatabase(driver).posQueries

    companion object {
        /**
         * Keeps only the digits, then drops a leading "91" from a 12-digit number or a leading "0"
         * from an 11-digit number; anything else passes through.
         */
        fun normalizePhone(raw: String): String {
            val d = raw.filter(Char::isDigit)
            return when {
                // "+91 98765 43210" becomes "919876543210", then "9876543210".
                d.length == 12 && d.startsWith("91") -> d.drop(2)
                // "09876543210" becomes "9876543210".
                d.length == 11 && d.startsWith("0") -> d.drop(1)
                else -> d
            }
        }

        private fun requireValidPin(pin: String) {
            // Char::isDigit also accepts non-ASCII Unicode digits.
            require(pin.length in 4..6 && pin.all(Char::isDigit)) { "PIN must be 4 to 6 digits" }
        }

        internal fun hashPin(pin: String): String {
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            // Stored as "salt:hash" in Base64. A 16-byte salt gives 24 characters and the 32-byte
            // key gives 44, 69 characters in all.
            return encode(salt) + ":" + encode(pbkdf2(pin, salt))
        }

        internal fun verifyPin(pin: String, stored: String): Boolean {
            val parts = stored.split(":")
            // A stored value without exactly one colon fails verification instead of throwing.
            if (parts.size != 2) return false
            val salt = Base64.getDecoder().decode(parts[0])
            val expected = Base64.getDecoder().decode(parts[1])
            // MessageDigest.isEqual compares every byte instead of stopping at the first
            // difference, so timing does not show how much of the hash matched.
            return MessageDigest.isEqual(expected, pbkdf2(pin, salt))
        }

        private fun pbkdf2(pin: String, salt: ByteArray): ByteArray {
            // The iteration count and key length are not stored with the hash, so changing either
            // makes every existing PIN fail verification.
            val spec = PBEKeySpec(pin.toCharArray(), salt, 60_000, 256)
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        }

        private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        /** Default backup retention; 'keep' newest snapshots. */
        const val BACKUP_KEEP = 14

        /**
         * Writes a snapshot of the live database to dir/pos-<date>.db via SQLite VACUUM INTO,
         * then prunes all but the newest 'keep' backups.
         */
        fun backup(driver: SqlDriver, dir: File, date: java.time.LocalDate, keep: Int = BACKUP_KEEP): File {
            dir.mkdirs()
            val target = File(dir, "pos-$date.db")
            // VACUUM INTO fails if the target file already exists, so a second backup on the same
            // date replaces the first.
            if (target.exists()) target.delete()
            // Single quotes in the path are doubled to keep the SQL string literal intact.
            driver.execute(null, "VACUUM INTO '${target.absolutePath.replace("'", "''")}'", 0, null)
            dir.listFiles { f -> f.name.startsWith("pos-") && f.name.endsWith(".db") }
                .orEmpty()
                .sortedByDescending { it.name }
                .drop(keep)
                .forEach { it.delete() }
            return target
        }

        /**
         * Opens a JDBC SQLite driver with foreign keys on, WAL journaling and a 5 second busy timeout.
         */
        fun openDriver(path: String): SqlDriver {
            val props = Properties().apply {
                put("foreign_keys", "true")
                put("journal_mode", "WAL")
                put("busy_timeout", "5000")
            }
            // Passing the schema lets the driver create the tables when the file is new.
            return JdbcSqliteDriver("jdbc:sqlite:$path", props, PosDatabase.Schema)
        }
    }

    private fun updateCategoryTransaction(name: String, sortOrder: Long, id: Long, actor: String, active: Boolean) {
        require(name.isNotBlank()) { "category name is required" }
        // Runs before the update so other categories move out of this sort slot. selfId keeps this
        // category from shifting itself.
        makeRoomForSort(sortOrder, selfId = id, actor)
        q.updateCategory(name.trim(), sortOrder, active.toLong(), id)
        audit(actor, "CATEGORY_EDIT", "category", id, "$name active=$active")
    }

    fun updateCategory(id: Long, name: String, sortOrder: Long, active: Boolean, actor: String) =
        q.transaction { updateCategoryTransaction(name, sortOrder, id, actor, active) }

    private fun updateMenuItemTransaction(item: Menu_item, actor: String) {
        require(item.name.isNotBlank()) { "item name is required" }
        require(item.price_paise >= 0 && item.tax_rate_bp >= 0) { "price and tax cannot be negative" }
        // A null online price is allowed.
        require((item.online_price_paise ?: 0L) >= 0) { "online price cannot be negative" }
        // Read before the update so the audit shows old and new prices. A missing id throws here
        // and the transaction rolls back.
        val before = q.menuItemById(item.id).executeAsOne()
        // Blank codes are stored as null, and codes are trimmed before the uniqueness check so it
        // tests the value actually saved.
        val short = item.short_code?.trim()?.takeIf(String::isNotBlank)
        val num = item.num_code?.trim()?.takeIf(String::isNotBlank)
        requireCodesFree(short, num, item.id)
        q.updateMenuItem(
            item.category_id, item.name.trim(), short, item.price_paise,
            item.tax_rate_bp, item.price_includes_tax, item.food_type, item.active,
            clock(), item.is_favorite, num, item.online_price_paise, item.id,
        )
        audit(
            actor, "MENU_EDIT", "menu_item", item.id,
            "price ${before.price_paise}->${item.price_paise} online ${before.online_price_paise}->${item.online_price_paise} active=${item.active}",
        )
    }

    fun updateMenuItem(item: Menu_item, actor: String) =
        q.transaction { updateMenuItemTransaction(item, actor) }

    private fun updateTableTransaction(name: String, active: Boolean, id: Long, area: String?, actor: String) {
        require(name.isNotBlank()) { "table name is required" }
        q.updateTable(name.trim(), active.toLong(), id)
        // A null area leaves the table's current area unchanged.
        if (area != null) q.setTableArea(area.trim(), id)
        audit(actor, "TABLE_EDIT", "dining_table", id, "$name active=$active")
    }

    fun updateTable(id: Long, name: String, active: Boolean, actor: String, area: String?) =
        q.transaction { updateTableTransaction(name, active, id, area, actor) }

    private fun updateInventoryItemTransaction(
        name: String, unit: String, lowMilli: Long, active: Boolean, id: Long, actor: String,
    ) {
        require(name.isNotBlank() && unit.isNotBlank()) { "name and unit are required" }
        q.updateInventoryItem(name.trim(), unit.trim(), lowMilli, active.toLong(), id)
        audit(actor, "INVENTORY_EDIT", "inventory_item", id, "$name low=$lowMilli active=$active")
    }

    fun updateInventoryItem(
        id: Long, name: String, unit: String, lowStockMilli: Long, active: Boolean, actor: String,
    ) = q.transaction { updateInventoryItemTransaction(name, unit, lowStockMilli, active, id, actor) }

    private fun removeRecipeLineTransaction(menuItemId: Long, inventoryItemId: Long, actor: String) {
        q.deleteRecipeLine(menuItemId, inventoryItemId)
        audit(actor, "RECIPE_REMOVE", "menu_item", menuItemId, "inventory=$inventoryItemId")
    }

    fun removeRecipeLine(menuItemId: Long, inventoryItemId: Long, actor: String) =
        q.transaction { removeRecipeLineTransaction(menuItemId, inventoryItemId, actor) }

    private fun addUserTransaction(name: String, pin: String, role: Role, actor: String): Long {
        require(name.isNotBlank()) { "name is required" }
        requireValidPin(pin)
        q.insertUser(name.trim(), role.name, hashPin(pin))
        // Read inside the same transaction, so it returns this insert's row id.
        val id = q.lastInsertRowId().executeAsOne()
        audit(actor, "USER_ADD", "app_user", id, "$name ${role.name}")
        return id
    }

    fun addUser(name: String, pin: String, role: Role, actor: String): Long =
        q.transactionWithResult { addUserTransaction(name, pin, role, actor) }

    private fun updateUserTransaction(name: String, role: Role, active: Boolean, id: Long, actor: String) {
        require(name.isNotBlank()) { "name is required" }
        // At least one active owner must remain after this edit.
        val remainingOwners = q.activeUsers().executeAsList()
            .count { it.role == Role.OWNER.name && it.id != id }
        // Passes if another active owner remains, or if this user stays an active owner. Demoting
        // or deactivating the last owner is rejected.
        require(remainingOwners > 0 || (role == Role.OWNER && active)) { "at least one active owner is required" }
        q.updateUser(name.trim(), role.name, active.toLong(), id)
        audit(actor, "USER_EDIT", "app_user", id, "$name ${role.name} active=$active")
    }

    fun updateUser(id: Long, name: String, role: Role, active: Boolean, actor: String) =
        q.transaction { updateUserTransaction(name, role, active, id, actor) }

    private fun changePinTransaction(id: Long, newPin: String, actor: String) {
        requireValidPin(newPin)
        q.updateUserPin(hashPin(newPin), id)
        audit(actor, "USER_PIN", "app_user", id, null)
    }

    /** Replaces a user's PIN with a salted hash of the new one. */
    fun changePin(id: Long, newPin: String, actor: String) =
        q.transaction { changePinTransaction(id, newPin, actor) }

}
