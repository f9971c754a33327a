package com.pos.core.cloud

import app.cash.sqldelight.db.SqlDriver
import com.pos.core.data.PosRepository
import com.pos.core.data.SelfOrderIn
import com.pos.core.data.SelfOrderLineIn
import com.pos.core.sync.SyncClient
import com.pos.core.sync.SyncConfig
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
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
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        /** The hosted service. */
        const val DEFAULT_BASE_URL: String = "https://cloud.example/api"

        const val SYSTEM_PROPERTY: String = "tablebaba.api"
        const val ENV: String = "TABLEBABA_API"

        /** Header that carries the schema version of an uploaded backup. */
        const val SCHEMA_HEADER: String = "X-Schema-Version"
        const val FILE_NAME_HEADER: String = "X-File-Name"

        /** Past this many queued events the oldest are dropped. */
        private const val MAX_QUEUED_EVENTS = 500
        /** The most events one heartbeat carries. */
        private const val MAX_EVENTS_PER_BEAT = 100

        /**
         * The system property is checked before the environment variable, and a blank value in
         * either is ignored.
         */
        fun defaultBaseUrl(): String =
            System.getProperty(SYSTEM_PROPERTY)?.takeIf { it.isNotBlank() }
                ?: System.getenv(ENV)?.takeIf { it.isNotBlank() }
                ?: DEFAULT_BASE_URL

        // ---- The stored login ----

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

        fun saveAccount(repo: PosRepository, account: CloudAccount, baseUrl: String) {
            repo.putSetting(KEY_OUTLET_ID, account.outletId)
            repo.putSetting(KEY_REF_ID, account.refId)
            repo.putSetting(KEY_OUTLET_NAME, account.outletName)
            repo.putSetting(KEY_DEVICE_ID, account.deviceId)
            repo.putSetting(KEY_DEVICE_KEY, account.deviceKey)
            repo.putSetting(KEY_STATUS, account.status)
            // Saving an account also clears any earlier "run offline" answer.
            repo.putSetting(KEY_MODE, "")
            // Point sync at the same server with the same device key.
            SyncConfig(baseUrl, account.deviceId.ifBlank { account.deviceKey.take(12) },
                account.outletId, account.deviceKey).save(repo)
        }

        fun accountFrom(repo: PosRepository): CloudAccount? {
            // An account exists only when a device key is stored. clearAccount blanks the key
            // rather than removing it, so a blank key counts as signed out, and every other field
            // may be empty.
            val key = repo.setting(KEY_DEVICE_KEY)?.takeIf { it.isNotBlank() } ?: return null
            return CloudAccount(
                outletId = repo.setting(KEY_OUTLET_ID).orEmpty(),
                refId = repo.setting(KEY_REF_ID).orEmpty(),
                outletName = repo.setting(KEY_OUTLET_NAME).orEmpty(),
                deviceId = repo.setting(KEY_DEVICE_ID).orEmpty(),
                deviceKey = key,
                status = repo.setting(KEY_STATUS).orEmpty().ifBlank { "active" },
            )
        }

        /** Signs this device out of the cloud. Bills and the menu on it are untouched. */
        fun clearAccount(repo: PosRepository) {
            listOf(
                KEY_OUTLET_ID, KEY_REF_ID, KEY_OUTLET_NAME, KEY_DEVICE_ID,
                KEY_DEVICE_KEY, KEY_STATUS, KEY_LAST_BACKUP,
            ).forEach { repo.putSetting(it, "") }
            listOf("sync.url", "sync.device_id", "sync.outlet_id", "sync.device_key")
                .forEach { repo.putSetting(it, "") }
        }

        /** True when this device should be offered the cloud: no account and no "run offline" answer. */
        fun needsWelcome(repo: PosRepository): Boolean =
            accountFrom(repo) == null && repo.setting(KEY_MODE) != MODE_OFFLINE

        private val SQLITE_HEADER = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)

        /** True when [f] is a file that starts with the SQLite header. */
        fun isSqliteFile(f: File): Boolean {
            // Files shorter than the 16-byte header are turned away here, so readNBytes always
            // gets the full header length.
            if (!f.isFile || f.length() < SQLITE_HEADER.size) return false
            val head = FileInputStream(f).use { it.readNBytes(SQLITE_HEADER.size) }
            return head.contentEquals(SQLITE_HEADER)
        }

        /**
         * Swaps [restored] in as the live database, moving the old one and its
         * `-wal` and `-shm` files aside with a `.before-restore` suffix.
         *
         * Must run before anything opens [dbFile].
         */
        fun replaceDatabase(dbFile: File, restored: File) {
            // This check runs before any file is moved, so a bad file throws
            // IllegalArgumentException and leaves the live database in place.
            require(isSqliteFile(restored)) { "not a database: $restored" }
            val keep = File(dbFile.path + ".before-restore")
            // Only one earlier generation is kept. For each of the main file, -wal and -shm, the
            // previous .before-restore copy is deleted and then the current file is moved into its
            // place.
            for (suffix in listOf("", "-wal", "-shm")) {
                val f = File(dbFile.path + suffix)
                val old = File(keep.path + suffix)
                if (old.exists()) old.delete()
                if (f.exists()) Files.move(f.toPath(), old.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            // This runs last, after the old -wal and -shm are out of the way, so the restored file
            // never opens next to another database's journal.
            Files.move(restored.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    // ---- Account, through the cloud ----

    /** Creates an account. Signs in straight away. */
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
        return account(postJson("/v1/auth/register", body, deviceKey = null))
    }

    /** Signs in with the given login and password. */
    fun login(login: String, password: String, device: DeviceInfo): CloudAccount {
        val body = json(
            "login" to login.trim(),
            "password" to password,
            "deviceName" to device.deviceName,
            "platform" to device.platform,
            "appVersion" to device.appVersion,
        )
        return account(postJson("/v1/auth/login", body, deviceKey = null))
    }

    /** The outlet's current status, `disabled` when the server reports the account switched off. */
    fun status(deviceKey: String): String {
        return try {
            val request = request("/v1/account/status", deviceKey).GET().build()
            obj(send(request))["status"] as? String ?: "active"
        } catch (e: CloudException) {
            // A switched-off account is reported as a status and not as an error. Every other
            // failure is rethrown.
            if (e.error == CloudError.DISABLED) "disabled" else throw e
        }
    }

    private val outbox = ConcurrentLinkedQueue<CloudEvent>()

    /** Queues an analytics event to ride along on the next heartbeat. */
    fun track(name: String, params: Map<String, String> = emptyMap()) {
        // ConcurrentLinkedQueue does not make the add and the trimming loop one step, so with
        // several threads the queue can briefly pass the cap. The oldest events are the ones
        // polled off.
        outbox.add(CloudEvent(name, clock(), params))
        // A device that stays offline must not grow the queue without bound.
        while (outbox.size > MAX_QUEUED_EVENTS) outbox.poll()
    }

    // size walks the whole queue, so this costs time in proportion to its length.
    fun pendingEvents(): Int = outbox.size

    /**
     * Proof of life for one device, batched usage events, and the read that
     * tells this device it has been switched off.
     *
     * Returns the server's status.
     */
    fun heartbeat(deviceKey: String, appVersion: String, bills: Int, salesPaise: Long): String {
        // Drain what is queued. If the request fails the batch goes back, so a
        // flaky network does not lose the events.
        val batch = generateSequence { outbox.poll() }.take(MAX_EVENTS_PER_BEAT).toList()
        val eventsJson = batch.joinToString(",", "[", "]") { e ->
            val params = e.params.entries.joinToString(",", "{", "}") { (k, v) ->
                "${SyncClient.jsonString(k)}:${SyncClient.jsonString(v)}"
            }
            """{"name":${SyncClient.jsonString(e.name)},"at":${e.at},"params":$params}"""
        }
        val body = """{"appVersion":${SyncClient.jsonString(appVersion)},"bills":$bills,"salesPaise":$salesPaise,"events":$eventsJson}"""
        return try {
            val o = obj(postJson("/v1/device/heartbeat", body, deviceKey))
            (o["status"] as? String) ?: "active"
        } catch (e: CloudException) {
            // A switched-off device drops the batch, since it will not beat again. On any other
            // error the batch goes back onto the tail of the queue, behind events tracked
            // meanwhile. The 500 cap is not applied here, only on the next track call.
            if (e.error != CloudError.DISABLED) batch.asReversed().forEach(outbox::add)
            if (e.error == CloudError.DISABLED) "disabled" else throw e
        }
    }

    fun logout(deviceKey: String) {
        postJson("/v1/auth/logout", "{}", deviceKey)
    }

    // ---- Backups ----

    /**
     * Seals the running database into one compressed file and uploads it,
     * together with its schema version.
     *
     * Returns the server's backup time, or now when the server gives none.
     */
    fun uploadBackup(deviceKey: String, driver: SqlDriver, schemaVersion: Long): Long {
        val copy = File.createTempFile("tablebaba-backup", ".db")
        val gz = File.createTempFile("tablebaba-backup", ".db.gz")
        try {
            // createTempFile leaves an empty file at this name, and it is removed so VACUUM INTO
            // writes a fresh database there. The single quotes in the path are doubled on the next
            // line because the path sits inside an SQL string literal.
            copy.delete()
            // One self-contained file. No WAL: that is why VACUUM INTO and not
            // a copy, which would drag a live -wal next to it.
            driver.execute(null, "VACUUM INTO '${copy.absolutePath.replace("'", "''")}'", 0)
            GZIPOutputStream(FileOutputStream(gz)).use { out -> copy.inputStream().use { it.copyTo(out) } }

            val req = request("/v1/backup", deviceKey)
                .timeout(Duration.ofMinutes(5))
                .header("Content-Type", "application/octet-stream")
                .header(SCHEMA_HEADER, schemaVersion.toString())
                .POST(HttpRequest.BodyPublishers.ofFile(gz.toPath()))
                .build()
            // A missing or non-numeric backupAt falls back to the local clock.
            return (obj(send(req))["backupAt"] as? Number)?.toLong() ?: clock()
        } finally {
            // Both temp files are removed whether the upload worked or not.
            copy.delete(); gz.delete()
        }
    }

    /**
     * Pulls the newest backup down and unpacks it into [target].
     *
     * Returns `false` (and writes nothing) when the server has no backup.
     * Throws on any other failure, or when the download is not a database.
     */
    fun downloadLatestBackup(deviceKey: String, target: File): Boolean {
        val req = request("/v1/backup/latest", deviceKey).timeout(Duration.ofMinutes(5)).GET().build()
        val r = try {
            // The body is streamed rather than held as a string, so a large backup never sits
            // whole in memory.
            http.send(req, HttpResponse.BodyHandlers.ofInputStream())
        } catch (e: IOException) {
            throw CloudException(CloudError.NO_INTERNET, e.message)
        }
        // Only the HTTP status is checked here, not the no_backup code. The body is closed so the
        // connection can be reused.
        if (r.statusCode() == 404) { r.body().close(); return false }
        if (r.statusCode() !in 200..299) {
            val text = r.body().use { it.readBytes().toString(Charsets.UTF_8) }
            throw errorFor(r.statusCode(), text)
        }
        target.parentFile?.mkdirs()
        r.body().use { input ->
            GZIPInputStream(input).use { gz -> target.outputStream().use { gz.copyTo(it) } }
        }
        // The check runs after unpacking, so a download that is not a database is deleted rather
        // than left at target.
        if (!isSqliteFile(target)) {
            target.delete()
            throw CloudException(CloudError.SERVER, "backup is not a database")
        }
        return true
    }

    // ---- QR ordering ----

    /**
     * Publishes the menu to the cloud, so the QR pages have something to show.
     * Returns the site URL, the QR key and each table's token.
     */
    fun publishQr(deviceKey: String, menuJson: String): QrLinks {
        val o = obj(postJson("/v1/qr/publish", menuJson, deviceKey))
        // Malformed table entries are skipped. If two entries share a tableId, the later one wins.
        val tokens = (o["tables"] as? List<*>).orEmpty().mapNotNull { t ->
            val m = t as? Map<*, *> ?: return@mapNotNull null
            ((m["tableId"] as? Number)?.toLong() ?: return@mapNotNull null) to
                (m["token"] as? String ?: return@mapNotNull null)
        }.toMap()
        val qrKey = o["qrKey"] as? String ?: throw CloudException(CloudError.SERVER, "no qr key")
        return QrLinks(siteUrl(), qrKey, tokens)
    }

    /** The QR orders waiting on the server. */
    fun fetchQrOrders(deviceKey: String): List<SelfOrderIn> {
        val o = obj(send(request("/v1/qr/orders", deviceKey).GET().build()))
        return (o["orders"] as? List<*>).orEmpty().mapNotNull { raw ->
            val m = raw as? Map<*, *> ?: return@mapNotNull null
            fun str(k: String) = m[k] as? String ?: ""
            // Orders without an orderId are skipped, because no status could be reported for them.
            val remoteId = str("orderId").ifEmpty { return@mapNotNull null }
            // A tableId of 0 or below becomes null. A missing total becomes 0, and a missing
            // createdAt becomes the time of the fetch.
            SelfOrderIn(
                remoteId = remoteId,
                tableId = (m["tableId"] as? Number)?.toLong()?.takeIf { it > 0 },
                tableName = str("tableName"),
                customerName = str("customerName"),
                phone = str("phone"),
                carNumber = str("carNumber"),
                carColour = str("carColour"),
                spot = str("spot"),
                note = str("note"),
                totalPaise = (m["totalPaise"] as? Number)?.toLong() ?: 0,
                orderedAt = (m["createdAt"] as? Number)?.toLong() ?: clock(),
                items = (m["items"] as? List<*>).orEmpty().mapNotNull { li ->
                    val l = li as? Map<*, *> ?: return@mapNotNull null
                    // Lines without an itemId are dropped. Quantity defaults to 1 and unit price
                    // to 0.
                    SelfOrderLineIn(
                        itemId = (l["itemId"] as? Number)?.toLong() ?: return@mapNotNull null,
                        variantId = (l["variantId"] as? Number)?.toLong(),
                        addonIds = (l["addonIds"] as? List<*>).orEmpty().mapNotNull { (it as? Number)?.toLong() },
                        quantity = (l["qty"] as? Number)?.toLong() ?: 1,
                        name = l["name"] as? String ?: "",
                        unitPaise = (l["unitPaise"] as? Number)?.toLong() ?: 0,
                    )
                },
            )
        }
    }

    /** Tells the customer what happened to their order. */
    fun reportQrStatus(deviceKey: String, remoteId: String, accepted: Boolean, reason: String) {
        val body = json(
            "status" to if (accepted) "accepted" else "rejected",
            "reason" to reason,
        )
        postJson("/v1/qr/orders/$remoteId/status", body, deviceKey)
    }

    // ---- Menu images ----

    /** Copies a menu image to the cloud and returns the URL it is served at. */
    fun uploadImage(deviceKey: String, file: java.io.File): String {
        val req = request("/v1/media", deviceKey)
            .timeout(Duration.ofMinutes(1))
            .header("Content-Type", "image/jpeg")
            .header(FILE_NAME_HEADER, file.name)
            .POST(HttpRequest.BodyPublishers.ofFile(file.toPath()))
            .build()
        return obj(send(req))["url"] as? String ?: throw CloudException(CloudError.SERVER, "no url")
    }

    /** Fetches an image by URL, without a device key. `null` unless the server answers 200. */
    fun downloadImage(url: String): ByteArray? {
        val req = java.net.http.HttpRequest.newBuilder(java.net.URI.create(url))
            .timeout(Duration.ofSeconds(30)).GET().build()
        val r = try { http.send(req, HttpResponse.BodyHandlers.ofByteArray()) }
                catch (e: IOException) { throw CloudException(CloudError.NO_INTERNET, e.message) }
        // Any status other than 200 gives null, even another 2xx. A network failure throws
        // instead.
        return if (r.statusCode() == 200) r.body() else null
    }

    /** The URL a menu image is served at. */
    fun imageUrl(refId: String, name: String): String =
        "${siteUrl()}/media/${refId.lowercase()}/$name"

    /** The site root, without the API suffix, for building customer-facing links. */
    fun siteUrl(): String = baseUrl.trimEnd('/').removeSuffix("/api")

    // ---- HTTP plumbing ----

    private fun request(path: String, deviceKey: String?): HttpRequest.Builder {
        // The trailing slash is trimmed because every path starts with one. The 20-second default
        // is overridden by the backup, media and image calls.
        val b = HttpRequest.newBuilder(URI.create(baseUrl.trimEnd('/') + path))
            .timeout(Duration.ofSeconds(20))
        // Register and login send no key, because they are the calls that hand one out.
        if (deviceKey != null) b.header("X-Device-Key", deviceKey)
        return b
    }

    private fun postJson(path: String, body: String, deviceKey: String?): String {
        val request = request(path, deviceKey)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        return send(request)
    }

    private fun send(req: HttpRequest): String {
        val r = try {
            http.send(req, HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            throw CloudException(CloudError.NO_INTERNET, e.message)
        } catch (e: InterruptedException) {
            // The interrupt flag is set again so code further up the thread can still see it.
            Thread.currentThread().interrupt()
            throw CloudException(CloudError.NO_INTERNET, e.message)
        }
        if (r.statusCode() !in 200..299) throw errorFor(r.statusCode(), r.body() ?: "")
        return r.body() ?: ""
    }

    private fun errorFor(status: Int, body: String): CloudException {
        // A non-JSON error body, such as a proxy's HTML page, gives an empty map, so the HTTP
        // status alone decides the error.
        val o = runCatching { obj(body) }.getOrDefault(emptyMap())
        val code = o["error"] as? String
        val message = o["message"] as? String
        // A known server error code wins over the HTTP status. Without one, 403 means switched
        // off, 401 means an unknown device key, and everything else counts as a server fault.
        val error = when (code) {
            "account_disabled" -> CloudError.DISABLED
            "bad_credentials" -> CloudError.BAD_CREDENTIALS
            "already_registered" -> CloudError.ALREADY_REGISTERED
            "invalid_input" -> CloudError.INVALID_INPUT
            "invalid_device" -> CloudError.INVALID_DEVICE
            "no_backup" -> CloudError.NO_BACKUP
            "qr_not_allowed" -> CloudError.QR_NOT_ALLOWED
            else -> when (status) {
                403 -> CloudError.DISABLED
                401 -> CloudError.INVALID_DEVICE
                else -> CloudError.SERVER
            }
        }
        return CloudException(error, message ?: "HTTP $status")
    }

    private fun account(body: String): CloudAccount {
        val o = obj(body)
        // The device key is the only required field, and a response without one fails the sign-in.
        // Missing ids come back as empty strings.
        val key = o.str("deviceKey").ifBlank {
            throw CloudException(CloudError.SERVER, "no device key")
        }
        return CloudAccount(
            outletId = o.str("outletId"),
            refId = o.str("refId"),
            outletName = o.str("outletName"),
            deviceId = o.str("deviceId"),
            deviceKey = key,
            status = o["status"] as? String ?: "active",
            trialEndsAt = (o["trialEndsAt"] as? Number)?.toLong(),
            hasBackup = o["hasBackup"] == true,
            lastBackupAt = (o["backupAt"] as? Number)?.toLong(),
        )
    }

    // ---- JSON: tiny codecs in the hand-rolled style of SyncClient ----

    @Suppress("UNCHECKED_CAST")
    private fun obj(text: String): Map<String, Any?> =
        MiniJson(text).parse() as? Map<String, Any?> ?: throw CloudException(CloudError.SERVER, "bad response")

    // Numbers are accepted as ids too. 42 gives "42", and a fraction is truncated, so 4.7 gives
    // "4".
    private fun Map<String, Any?>.str(k: String): String =
        (this[k] as? String) ?: (this[k] as? Number)?.toLong()?.toString().orEmpty()

    // Every value is sent as a JSON string, so only string fields can be built with this.
    private fun json(vararg pairs: Pair<String, String>): String =
        pairs.joinToString(",", "{", "}") { (k, v) -> "${SyncClient.jsonString(k)}:${SyncClient.jsonString(v)}" }

    /** A small, strict JSON reader: objects, arrays, strings, numbers, booleans, null. */
    private class MiniJson(private val s: String) {
        private var i = 0
        /**
         * Anything after the first value is rejected, so two concatenated objects fail.
         */
        fun parse(): Any? { val v = value(); ws(); if (i != s.length) error("trailing data"); return v }
        private fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }
        private fun value(): Any? {
            ws()
            if (i >= s.length) error("end of input")
            return when (val c = s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> if (c == '-' || c.isDigit()) number() else error("unexpected '$c'")
            }
        }
        private fun literal(word: String, v: Any?): Any? { if (!s.startsWith(word, i)) error("bad literal"); i += word.length; return v }
        private fun number(): Number {
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            val t = s.substring(start, i)
            // Whole numbers come back as Long and anything else as Double, so "12" gives 12L and
            // "1.5" gives 1.5.
            return t.toLongOrNull() ?: t.toDouble()
        }
        private fun string(): String {
            i++; val sb = StringBuilder()
            while (true) {
                if (i >= s.length) error("unterminated string")
                val c = s[i++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> when (val e = s[i++]) {
                        '"' -> sb.append('"'); '\\' -> sb.append('\\'); '/' -> sb.append('/')
                        'n' -> sb.append('\n'); 'r' -> sb.append('\r'); 't' -> sb.append('\t')
                        'b' -> sb.append('\b'); 'f' -> sb.append('\u000C')
                        'u' -> { sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> sb.append(e)
                    }
                    else -> sb.append(c)
                }
            }
        }
        private fun arr(): List<Any?> {
            i++; val out = mutableListOf<Any?>(); ws()
            if (s.getOrNull(i) == ']') { i++; return out }
            while (true) { out += value(); ws(); when (s.getOrNull(i)) { ',' -> i++; ']' -> { i++; return out }; else -> error("expected , or ]") } }
        }
        private fun obj(): Map<String, Any?> {
            i++; val out = mutableMapOf<String, Any?>(); ws()
            if (s.getOrNull(i) == '}') { i++; return out }
            while (true) {
                ws(); if (s.getOrNull(i) != '"') error("expected key")
                val k = string(); ws(); if (s.getOrNull(i) != ':') error("expected :")
                // A repeated key keeps the last value.
                i++; out[k] = value(); ws()
                when (s.getOrNull(i)) { ',' -> i++; '}' -> { i++; return out }; else -> error("expected , or }") }
            }
        }
        /**
         * Every parse failure turns into a SERVER error, so callers handle a malformed reply like
         * any other bad server response.
         */
        private fun error(what: String): Nothing = throw CloudException(CloudError.SERVER, "bad response: $what")
    }
}
