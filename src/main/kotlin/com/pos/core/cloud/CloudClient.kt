package com.pos.core.cloud

import app.cash.sqldelight.db.SqlDriver
import com.pos.core.cloud.CloudAccount.Companion.STATUS_ACTIVE
import com.pos.core.cloud.CloudAccount.Companion.STATUS_DISABLED
import com.pos.core.data.PosRepository
import com.pos.core.data.QrFetch
import com.pos.core.data.SelfOrderIn
import com.pos.core.data.SelfOrderLineIn
import com.pos.core.net.MiniHttp
import com.pos.core.sync.SyncClient
import com.pos.core.sync.SyncConfig
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Client for the shop owner's cloud account (`/v1/…`), speaking plain JSON.
 *
 * Talks to the central cloud: the account, backups, QR ordering and menu
 * images. A second layer next to [com.pos.core.sync.SyncClient].
 *
 * One device key covers both layers: the key that signs in to the account is
 * also saved as the sync config's device key.
 *
 * Plain-HTTPS JSON, in the same hand-rolled style as the sync client. The base
 * URL comes from the `tablebaba.api` system property, then the `TABLEBABA_API`
 * environment variable, and otherwise [DEFAULT_BASE_URL].
 */
class CloudClient(
    val baseUrl: String = defaultBaseUrl(),
    private val http: MiniHttp = MiniHttp(connectTimeoutMs = 8_000),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** Locally-recorded usage events not yet reported, batched into heartbeats. */
    private val events = ConcurrentLinkedQueue<CloudEvent>()

    /** Record one usage event (name + flat string params) for the next heartbeat. */
    fun track(name: String, params: Map<String, String> = emptyMap()) {
        // ConcurrentLinkedQueue does not make the add and the trimming loop one step, so with
        // several threads the queue can briefly pass the cap. The oldest events are the ones
        // polled off.
        events.add(CloudEvent(name, clock(), params))
        // Keep the queue bounded: drop the oldest events, keep the newest only.
        while (events.size > MAX_QUEUED_EVENTS) events.poll()
    }

    // ConcurrentLinkedQueue.size walks the queue and is only approximate while other threads add
    // or poll.
    fun pendingEvents(): Int = events.size

    // ---- Account, through the cloud ----

    /** Registers a new account; throws [CloudException] (e.g. already_registered). */
    fun register(input: RegisterInput, device: DeviceInfo): CloudAccount {
        val body = json(
            "outletName" to input.outletName.trim(),
            "ownerName" to input.ownerName.trim(),
            "phone" to input.phone.trim(),
            "email" to input.email.trim(),
            "city" to input.city.trim(),
            "password" to input.password,
            "deviceName" to device.deviceName,
            "platform" to device.platform,
            "appVersion" to device.appVersion,
        )
        // There is no device key yet, so no X-Device-Key header is sent.
        return account(postJson("/v1/auth/register", body, null))
    }

    /** Logs in; throws [CloudException] (e.g. bad_credentials / account_disabled). */
    fun login(login: String, password: String, device: DeviceInfo): CloudAccount {
        val body = json(
            "login" to login.trim(),
            "password" to password,
            "deviceName" to device.deviceName,
            "platform" to device.platform,
            "appVersion" to device.appVersion,
        )
        return account(postJson("/v1/auth/login", body, null))
    }

    /** Re-checks the account's status; a disabled account returns "disabled". */
    fun status(deviceKey: String): String = try {
        (obj(send(request("/v1/account/status", deviceKey).get()))["status"] as? String) ?: STATUS_ACTIVE
    } catch (e: CloudException) {
        // Only DISABLED turns into a status. Every other error propagates, and a response without
        // a status reads as "active".
        if (e.error == CloudError.DISABLED) STATUS_DISABLED else throw e
    }

    /**
     * Sends a heartbeat with today's counters and a batch of usage [events] (drained). Returns the
     * "active"/"disabled" status. On any other failure the batch is requeued and the error rethrown.
     */
    fun heartbeat(deviceKey: String, appVersion: String, bills: Int, salesPaise: Long): String {
        // take() stops polling at MAX_EVENTS_PER_BEAT, so at most 100 events leave the queue per
        // beat. An empty queue ends the sequence at once and sends "events":[].
        val batch = generateSequence { events.poll() }.take(MAX_EVENTS_PER_BEAT).toList()
        val eventsJson = batch.joinToString(prefix = "[", postfix = "]", separator = ",") { e ->
            val params = e.params.entries.joinToString(prefix = "{", postfix = "}", separator = ",") {
                (k, v) -> "${SyncClient.jsonString(k)}:${SyncClient.jsonString(v)}"
            }
            """{"name":${SyncClient.jsonString(e.name)},"at":${e.at},"params":$params}"""
        }
        val body = """{"appVersion":${SyncClient.jsonString(appVersion)},"bills":$bills,""" +
            """"salesPaise":$salesPaise,"events":$eventsJson}"""
        return try {
            (obj(postJson("/v1/device/heartbeat", body, deviceKey))["status"] as? String) ?: STATUS_ACTIVE
        } catch (e: CloudException) {
            // A switched-off device drops the batch, since it will not beat again. On any other
            // error the batch goes back onto the tail of the queue, behind events tracked
            // meanwhile. The 500 cap is not applied here, only on the next track call.
            // The events were not delivered: put them back for the next heartbeat.
            if (e.error == CloudError.DISABLED) STATUS_DISABLED else { batch.forEach(events::add); throw e }
        }
    }

    /** Tells the server this device is logged out. Blocking. */
    fun logout(deviceKey: String) {
        postJson("/v1/auth/logout", "{}", deviceKey)
    }

    // ---- Backups ----

    /**
     * Snapshots [driver]'s database (`VACUUM INTO`), gzips it and uploads to `/v1/backup`.
     * Returns the server's `backupAt`. The temp files are always deleted.
     */
    fun uploadBackup(deviceKey: String, driver: SqlDriver, schemaVersion: Long): Long {
        val copy = File.createTempFile("tablebaba-backup", ".db")
        val gz = File.createTempFile("tablebaba-backup", ".db.gz")
        try {
            copy.delete() // VACUUM INTO refuses to overwrite
            // One self-contained file. No WAL: that is why VACUUM INTO and not
            // a copy, which would drag a live -wal next to it.
            // Single quotes in the path are doubled so an apostrophe in the temp directory cannot
            // end the SQL string literal.
            driver.execute(null, "VACUUM INTO '${copy.absolutePath.replace("'", "''")}'", 0)
            GZIPOutputStream(FileOutputStream(gz)).use { out -> copy.inputStream().use { it.copyTo(out) } }
            val req = request("/v1/backup", deviceKey)
                .timeout(300_000)
                .header("Content-Type", "application/octet-stream")
                .header(SCHEMA_HEADER, schemaVersion.toString())
                .post(gz)
            // If the server omits backupAt, the local clock stands in.
            return (obj(send(req))["backupAt"] as? Number)?.toLong() ?: clock()
        } finally {
            copy.delete()
            gz.delete()
        }
    }

    /**
     * Downloads the latest cloud backup, streamed straight through gunzip to [target] on disk.
     * Returns false on HTTP 404 (no backup yet); throws when the result is not a SQLite database.
     */
    fun downloadLatestBackup(deviceKey: String, target: File): Boolean {
        val req = request("/v1/backup/latest", deviceKey).timeout(300_000).get()
        val found = try {
            http.stream(req) { code, body ->
                if (code == 404) return@stream false
                if (code !in 200..299) {
                    throw errorFor(code, body?.readBytes()?.decodeToString() ?: "")
                }
                target.parentFile?.mkdirs()
                GZIPInputStream((body ?: throw CloudException(CloudError.SERVER, "empty backup"))).use { gz ->
                    target.outputStream().use { out -> gz.copyTo(out) }
                }
                true
            }
        } catch (e: IOException) {
            // This also covers a corrupt gzip stream, since ZipException is an IOException. Such a
            // failure is reported as NO_INTERNET.
            throw CloudException(CloudError.NO_INTERNET, e.message)
        }
        if (!found) return false
        // The header is checked only after the whole stream has been written. On a mismatch the
        // written file is deleted so it cannot be restored later.
        if (!isSqliteFile(target)) {
            target.delete()
            throw CloudException(CloudError.SERVER, "backup is not a database")
        }
        return true
    }

    // ---- QR ordering ----

    /** Publishes the exported [menuJson]; returns the site URL, QR key and per-table tokens. */
    fun publishQr(deviceKey: String, menuJson: String): QrLinks {
        val o = obj(postJson("/v1/qr/publish", menuJson, deviceKey))
        // Entries missing tableId or token are dropped silently. If a tableId repeats, toMap keeps
        // the last token.
        val tables = (o["tables"] as? List<*> ?: emptyList<Any?>()).mapNotNull { t ->
            val m = t as? Map<*, *> ?: return@mapNotNull null
            (m.longField("tableId") ?: return@mapNotNull null) to
                (m.stringField("token") ?: return@mapNotNull null)
        }.toMap()
        val qrKey = (o["qrKey"] as? String)
            ?: throw CloudException(CloudError.SERVER, "no qr key")
        return QrLinks(siteUrl(), qrKey, tables)
    }

    /** Fetches the pending customer orders and the ids of closed ones. */
    fun fetchQrOrders(deviceKey: String): QrFetch {
        val o = obj(send(request("/v1/qr/orders", deviceKey).get()))
        // Only string ids are kept; entries of any other type are discarded.
        val closed = (o["closed"] as? List<*> ?: emptyList<Any?>()).filterIsInstance<String>()
        val orders = (o["orders"] as? List<*> ?: emptyList<Any?>()).mapNotNull { raw ->
            val m = raw as? Map<*, *> ?: return@mapNotNull null
            // Orders without a non-empty orderId are skipped, because the id is needed to report
            // status back.
            val remoteId = m.stringField("orderId")?.takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            val lines = (m["items"] as? List<*> ?: emptyList<Any?>()).mapNotNull { li ->
                val l = li as? Map<*, *> ?: return@mapNotNull null
                // Lines without an itemId are dropped. A missing qty defaults to 1 and a missing
                // unit price to 0.
                SelfOrderLineIn(
                    menuItemId = l.longField("itemId") ?: return@mapNotNull null,
                    variantId = l.longField("variantId"),
                    addonIds = (l["addonIds"] as? List<*> ?: emptyList<Any?>())
                        .mapNotNull { (it as? Number)?.toLong() },
                    qty = l.longField("qty") ?: 1,
                    name = l.stringField("name").orEmpty(),
                    unitPaise = l.longField("unitPaise") ?: 0,
                )
            }
            // A tableId of 0 or below becomes null. A missing total becomes 0, and a missing
            // createdAt becomes the time of the fetch.
            SelfOrderIn(
                remoteId = remoteId,
                tableId = m.longField("tableId")?.takeIf { it > 0 },
                tableName = m.stringField("tableName").orEmpty(),
                customerName = m.stringField("customerName").orEmpty(),
                phone = m.stringField("phone").orEmpty(),
                carNumber = m.stringField("carNumber").orEmpty(),
                carColour = m.stringField("carColour").orEmpty(),
                spot = m.stringField("spot").orEmpty(),
                note = m.stringField("note").orEmpty(),
                totalPaise = m.longField("totalPaise") ?: 0,
                createdAt = m.longField("createdAt") ?: clock(),
                lines = lines,
            )
        }
        return QrFetch(orders, closed)
    }

    /** Reports the cashier's verdict (accepted or rejected) on a placed order. */
    fun reportQrStatus(deviceKey: String, remoteId: String, accepted: Boolean, reason: String) {
        val body = json("status" to if (accepted) "accepted" else "rejected", "reason" to reason)
        postJson("/v1/qr/orders/$remoteId/status", body, deviceKey)
    }

    // ---- Menu images ----

    /** Uploads one restaurant photo; returns its URL. */
    fun uploadImage(deviceKey: String, file: File): String {
        val req = request("/v1/media", deviceKey)
            .timeout(60_000)
            .header("Content-Type", "image/jpeg")
            .header(FILE_NAME_HEADER, file.name)
            .post(file)
        return (obj(send(req))["url"] as? String)
            ?: throw CloudException(CloudError.SERVER, "no url")
    }

    /** Fetches one published photo's bytes; null unless the server answers HTTP 200. */
    fun downloadImage(url: String): ByteArray? {
        val (code, bytes) = try {
            // The URL is fetched as given, with no device key header. Any status other than 200,
            // including other 2xx codes, yields null.
            http.bytes(MiniHttp.Request(url).timeout(30_000).get())
        } catch (e: IOException) {
            throw CloudException(CloudError.NO_INTERNET, e.message)
        }
        return if (code == 200) bytes else null
    }

    /** The full public URL for a stored photo path ([refId] is the account's URL slug). */
    fun imageUrl(refId: String, name: String): String =
        "${siteUrl()}/media/${refId.lowercase()}/$name"

    // trimEnd runs first so a trailing slash cannot block removeSuffix. For example, "x/api/"
    // becomes "x/api" and then "x".
    /** The site root, without the API suffix, for building customer-facing links. */
    fun siteUrl(): String =
        baseUrl.trimEnd('/').removeSuffix("/api")

    // — transport ——————————————————————————————————————————————

    private fun request(path: String, deviceKey: String?): MiniHttp.Request {
        // The trailing slash is trimmed because every path starts with "/", which would otherwise
        // double the slash.
        val b = MiniHttp.Request(baseUrl.trimEnd('/') + path).timeout(20_000)
        // Register and login send no key, because they are the calls that hand one out.
        deviceKey?.let { b.header("X-Device-Key", it) }
        return b
    }

    private fun postJson(path: String, body: String, deviceKey: String?): String =
        send(request(path, deviceKey).header("Content-Type", "application/json").post(body))

    private fun send(req: MiniHttp.Request): String {
        val response = try {
            http.send(req)
        } catch (e: IOException) {
            throw CloudException(CloudError.NO_INTERNET, e.message)
        }
        val body = response.body
        if (response.status !in 200..299) throw errorFor(response.status, body)
        return body
    }

    private fun errorFor(code: Int, body: String): CloudException {
        // A body that is not a JSON object parses to an empty map, so the HTTP status decides the
        // error.
        val o = try { obj(body) } catch (_: Throwable) { emptyMap<String, Any?>() }
        val error = when (o["error"] as? String) {
            "bad_credentials" -> CloudError.BAD_CREDENTIALS
            "already_registered" -> CloudError.ALREADY_REGISTERED
            "invalid_input" -> CloudError.INVALID_INPUT
            "invalid_device" -> CloudError.INVALID_DEVICE
            "no_backup" -> CloudError.NO_BACKUP
            "account_disabled" -> CloudError.DISABLED
            "qr_not_allowed" -> CloudError.QR_NOT_ALLOWED
            else -> when (code) { // no known error code: fall back on the HTTP status
                // 403 and 401 are mapped only when the body carries no recognised error code. A
                // known code always wins over the status.
                403 -> CloudError.DISABLED
                401 -> CloudError.INVALID_DEVICE
                else -> CloudError.SERVER
            }
        }
        return CloudException(error, (o["message"] as? String) ?: "HTTP $code")
    }

    private fun account(body: String): CloudAccount {
        val o = obj(body)
        // The device key is the only required field, and a response without one fails the sign-in.
        // Missing ids come back as empty strings.
        val key = o.str("deviceKey")
        // An account without a device key cannot authenticate later requests, so it is rejected
        // here rather than saved.
        if (key.isBlank()) throw CloudException(CloudError.SERVER, "no device key")
        return CloudAccount(
            outletId = o.str("outletId"),
            refId = o.str("refId"),
            outletName = o.str("outletName"),
            deviceId = o.str("deviceId"),
            deviceKey = key,
            status = (o["status"] as? String) ?: STATUS_ACTIVE,
            trialEndsAt = (o["trialEndsAt"] as? Number)?.toLong(),
            hasBackup = o["hasBackup"] == true,
            backupAt = (o["backupAt"] as? Number)?.toLong(),
        )
    }

    // ---- JSON: tiny codecs in the hand-rolled style of SyncClient ----

    // The top-level value must be an object. An array or scalar response is treated as a bad
    // response.
    private fun obj(text: String): Map<*, *> =
        MiniJson(text).parse() as? Map<*, *> ?: throw CloudException(CloudError.SERVER, "bad response")

    // Every value is written as a JSON string; numbers and booleans are not emitted as their own
    // types.
    private fun json(vararg pairs: Pair<String, String>): String =
        pairs.joinToString(prefix = "{", postfix = "}", separator = ",") { (k, v) ->
            "${SyncClient.jsonString(k)}:${SyncClient.jsonString(v)}"
        }

    private fun Map<*, *>.stringField(k: String): String? = get(k) as? String

    private fun Map<*, *>.longField(k: String): Long? = (get(k) as? Number)?.toLong()

    // Numbers are accepted as ids too. 42 gives "42", and a fraction is truncated, so 4.7 gives
    // "4".
    /** Like [stringField] but tolerant of the server shipping a number (ids/timestamps). */
    private fun Map<*, *>.str(k: String): String =
        get(k) as? String ?: (get(k) as? Number)?.toLong()?.toString().orEmpty()

    companion object {
        /** The hosted service. */
        const val DEFAULT_BASE_URL: String = "https://cloud-pos.example/api"

        // Overrides for the base URL: the system property first, then the environment variable.
        const val SYSTEM_PROPERTY = "tablebaba.api"
        const val ENV = "TABLEBABA_API"
        /** Header that carries the schema version of an uploaded backup. */
        const val SCHEMA_HEADER = "X-Schema-Version"
        const val FILE_NAME_HEADER = "X-File-Name"

        // Settings keys for the stored cloud account.
        /** Keys in the local settings. A flat set of strings, like the sync config. */
        const val KEY_OUTLET_ID = "cloud.outlet_id"
        const val KEY_REF_ID = "cloud.ref_id"
        const val KEY_OUTLET_NAME = "cloud.outlet_name"
        const val KEY_DEVICE_ID = "cloud.device_id"
        const val KEY_DEVICE_KEY = "cloud.device_key"
        const val KEY_STATUS = "cloud.status"
        const val KEY_LAST_BACKUP = "cloud.last_backup_at"
        /** `offline` when the owner chose to run without an account; empty otherwise. */
        const val KEY_MODE = "cloud.mode"
        const val MODE_OFFLINE = "offline"

        // Pending usage events are capped — at-most-N, drop oldest.
        private const val MAX_QUEUED_EVENTS = 500
        // With the 500-event cap, a full queue takes five heartbeats to drain.
        /** The most events one heartbeat carries. */
        private const val MAX_EVENTS_PER_BEAT = 100

        // Blank overrides are ignored and fall through to the next source.
        fun defaultBaseUrl(): String =
            System.getProperty(SYSTEM_PROPERTY)?.takeIf { it.isNotBlank() }
                ?: System.getenv(ENV)?.takeIf { it.isNotBlank() }
                ?: DEFAULT_BASE_URL

        // ---- The stored login ----

        /** Persists a fresh login: the account on cloud.*, the device on the sync config. */
        fun saveAccount(repo: PosRepository, account: CloudAccount, baseUrl: String) {
            // A different device key: reset the local sync counters.
            if (repo.setting(KEY_DEVICE_KEY) != account.deviceKey) {
                // This check runs before KEY_DEVICE_KEY is overwritten below. A first login also
                // resets the counters, because no stored key means null differs from the new key.
                SyncClient.COUNTER_SETTINGS.forEach { k -> repo.putSetting(k, "") }
            }
            repo.putSetting(KEY_OUTLET_ID, account.outletId)
            repo.putSetting(KEY_REF_ID, account.refId)
            repo.putSetting(KEY_OUTLET_NAME, account.outletName)
            repo.putSetting(KEY_DEVICE_ID, account.deviceId)
            repo.putSetting(KEY_DEVICE_KEY, account.deviceKey)
            repo.putSetting(KEY_STATUS, account.status)
            // Clearing the mode drops any earlier offline choice, so needsWelcome now depends on
            // the account alone.
            repo.putSetting(KEY_MODE, "")
            // With no device id from the server, the first 12 characters of the key serve as the
            // sync device id.
            val deviceId = account.deviceId.ifBlank { account.deviceKey.take(12) }
            // Point sync at the same server with the same device key.
            SyncConfig(
                serverUrl = baseUrl,
                deviceId = deviceId,
                outletId = account.outletId,
                deviceKey = account.deviceKey,
            ).save(repo)
        }

        /** The stored account, or null when this install is device-only (never logged in). */
        fun accountFrom(repo: PosRepository): CloudAccount? {
            // A blank key counts as no account. This matches clearAccount, which writes "" rather
            // than removing keys.
            val key = repo.setting(KEY_DEVICE_KEY)?.takeIf { it.isNotBlank() } ?: return null
            return CloudAccount(
                outletId = repo.setting(KEY_OUTLET_ID).orEmpty(),
                refId = repo.setting(KEY_REF_ID).orEmpty(),
                outletName = repo.setting(KEY_OUTLET_NAME).orEmpty(),
                deviceId = repo.setting(KEY_DEVICE_ID).orEmpty(),
                deviceKey = key,
                status = repo.setting(KEY_STATUS)?.takeIf { it.isNotBlank() } ?: STATUS_ACTIVE,
            )
        }

        /** Clears the account and its sync keys, leaving the shop data untouched. */
        fun clearAccount(repo: PosRepository) {
            listOf(KEY_OUTLET_ID, KEY_REF_ID, KEY_OUTLET_NAME, KEY_DEVICE_ID,
                KEY_DEVICE_KEY, KEY_STATUS, KEY_LAST_BACKUP)
                .forEach { repo.putSetting(it, "") }
            listOf(SyncConfig.KEY_URL, SyncConfig.KEY_DEVICE_ID, SyncConfig.KEY_OUTLET_ID,
                SyncConfig.KEY_DEVICE_KEY)
                .forEach { repo.putSetting(it, "") }
            // Also wipe the local sync counters.
            SyncClient.COUNTER_SETTINGS.forEach { repo.putSetting(it, "") }
        }

        /** True on the first run: no account and offline mode hasn't been chosen. */
        fun needsWelcome(repo: PosRepository): Boolean =
            accountFrom(repo) == null && repo.setting(KEY_MODE) != MODE_OFFLINE

        private val SQLITE_HEADER = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)

        /** True only for a real SQLite database file — validates a server-delivered snapshot. */
        fun isSqliteFile(f: File): Boolean {
            // Files shorter than the 16-byte header are turned away here, so readNBytes always
            // gets the full header length.
            if (!f.isFile || f.length() < SQLITE_HEADER.size) return false
            val head = f.inputStream().use { it.readNBytes(SQLITE_HEADER.size) }
            return head.contentEquals(SQLITE_HEADER)
        }

        /**
         * Swaps a downloaded backup in for the app's database. The old files are set aside as
         * `<db>.before-restore` for recovery.
         *
         * Swaps [restored] in as the live database, moving the old one and its
         * `-wal` and `-shm` files aside with a `.before-restore` suffix.
         *
         * Must run before anything opens [dbFile].
         */
        fun replaceDatabase(dbFile: File, restored: File) {
            // This check runs before anything is moved, so a bad file throws
            // IllegalArgumentException and leaves the current database in place.
            require(isSqliteFile(restored)) { "not a database: $restored" }
            val keep = File("${dbFile.path}.before-restore")
            // The -wal and -shm files move aside with the main file. A leftover WAL would
            // otherwise be replayed against the restored database.
            for (suffix in listOf("", "-wal", "-shm")) {
                val f = File("${dbFile.path}$suffix")
                val old = File("${keep.path}$suffix")
                // Any earlier set-aside copy is deleted first, so only one generation of
                // `.before-restore` files is kept.
                if (old.exists()) old.delete()
                if (f.exists()) Files.move(f.toPath(), old.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            // This runs last, after the old -wal and -shm are out of the way, so the restored file
            // never opens next to another database's journal.
            Files.move(restored.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** Minimal JSON reader: objects become maps, arrays lists, numbers Long or Double. */
    class MiniJson(private val s: String) {
        /**
         * The cursor is shared across calls, so each instance parses one string once.
         */
        private var i = 0

        fun parse(): Any? {
            val v = value()
            ws()
            // Anything after the first value is rejected, so a concatenated or
            // truncated-then-padded body fails to parse.
            if (i != s.length) error("trailing data")
            return v
        }

        private fun ws() {
            while (i < s.length && s[i].isWhitespace()) i++
        }

        private fun value(): Any? {
            ws()
            if (i >= s.length) error("end of input")
            return when (val c = s[i]) {
                '"' -> string()
                '[' -> arrayValue()
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                't' -> literal("true", true)
                '{' -> objectValue()
                else -> if (c == '-' || c.isDigit()) number() else error("unexpected '$c'")
            }
        }

        private fun literal(word: String, v: Any?): Any? {
            if (!s.startsWith(word, i)) error("bad literal")
            i += word.length
            return v
        }

        private fun number(): Number {
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            val t = s.substring(start, i)
            // Integer text becomes a Long, anything else a Double. For example, "12" gives 12L
            // while "1.5" and "1e3" give Doubles.
            return t.toLongOrNull() ?: t.toDouble()
        }

        private fun string(): String {
            i++
            val sb = StringBuilder()
            while (true) {
                if (i >= s.length) error("unterminated string")
                when (val c = s[i++]) {
                    '"' -> return sb.toString()
                    '\\' -> when (val e = s[i++]) {
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> {
                            // This reads exactly four hex digits. A surrogate pair arrives as two
                            // separate chars.
                            sb.append(s.substring(i, i + 4).toInt(16).toChar())
                            i += 4
                        }
                        else -> sb.append(e)
                    }
                    else -> sb.append(c)
                }
            }
        }

        private fun arrayValue(): List<Any?> {
            i++
            val out = ArrayList<Any?>()
            ws()
            // An empty array is handled before the loop so value() is never called on ']'.
            if (s.getOrNull(i) == ']') {
                i++
                return out
            }
            while (true) {
                out.add(value())
                ws()
                when (s.getOrNull(i)) {
                    ',' -> i++
                    ']' -> {
                        i++
                        return out
                    }
                    else -> error("expected , or ]")
                }
            }
        }

        private fun objectValue(): Map<String, Any?> {
            i++
            val out = LinkedHashMap<String, Any?>()
            ws()
            if (s.getOrNull(i) == '}') {
                i++
                return out
            }
            while (true) {
                ws()
                if (s.getOrNull(i) != '"') error("expected key")
                val k = string()
                ws()
                if (s.getOrNull(i) != ':') error("expected :")
                i++
                // A repeated key keeps the last value.
                out[k] = value()
                ws()
                when (s.getOrNull(i)) {
                    ',' -> i++
                    '}' -> {
                        i++
                        return out
                    }
                    else -> error("expected , or }")
                }
            }
        }

        /**
         * Every parse failure surfaces as a SERVER CloudException, which errorFor catches and obj
         * passes on.
         */
        private fun error(what: String): Nothing =
            throw CloudException(CloudError.SERVER, "bad response: $what")
    }
}
