// CloudStub: a stand-in for the shop owner's cloud account server, used by the project's tests and
// tries. NOT the real service: in memory only, answers just what CloudClient calls, and grants no
// paid plan or licence (a new account is plainly "active").
package com.pos.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID

class CloudStub private constructor(private val server: HttpServer) {
    val port: Int get() = server.address.port
    /** CloudClient's base URL (its siteUrl() drops "/api"). */
    val baseUrl: String get() = "http://127.0.0.1:$port/api"

    private class Account(val n: Int, val logins: List<String>, val password: String, val name: String) {
        val refId = "ref$n"
        val qrKey = token()
        var menuJson: String? = null
        val tableTokens = HashMap<Long, String>()
        var backup: ByteArray? = null
        var backupAt: Long? = null
        val media = HashMap<String, ByteArray>()
        val orders = LinkedHashMap<String, Map<String, Any?>>() // id -> order as the client reads it
        val verdicts = HashMap<String, Pair<String, String>>() // id -> status, reason
    }

    /** One line of a guest's QR order: ids from the published menu. */
    data class GuestItem(val itemId: Long, val qty: Long = 1,
        val variantId: Long? = null, val addonIds: List<Long> = listOf())

    private val accounts = ArrayList<Account>()
    private val devices = HashMap<String, Account>() // device key -> account

    /** Names of the events the last heartbeat carried, in the order sent. */
    @Volatile var lastEvents: List<String> = emptyList()
        private set

    fun stop() = server.stop(0)

    /** "accepted" / "rejected" once the client reported it, else null. */
    @Synchronized fun qrStatus(remoteId: String): String? = verdict(remoteId)?.first
    @Synchronized fun qrReason(remoteId: String): String? = verdict(remoteId)?.second
    private fun verdict(id: String) = accounts.firstNotNullOfOrNull { it.verdicts[id] }
    /** The menu JSON last published under [qrKey]. */
    @Synchronized fun publishedMenu(qrKey: String): String? = accounts.firstOrNull { it.qrKey == qrKey }?.menuJson

    /**
     * A guest orders via a table's QR link (?o=[qrKey]&t=[tableToken]; null: no table). Returns the order id;
     * throws IllegalArgumentException for an unknown key, table or item.
     */
    @Synchronized fun placeGuestOrder(
        qrKey: String, tableToken: String?, customerName: String, items: List<GuestItem>,
        phone: String = "", note: String = "",
    ): String {
        val acc = accounts.firstOrNull { it.qrKey == qrKey } ?: throw CloudRefusal(404, "unknown_qr_key")
        val menu = parseObject(acc.menuJson ?: throw CloudRefusal(404, "no_menu"))
        if (items.isEmpty() || items.any { it.qty < 1 }) throw CloudRefusal(400, "invalid_input")
        val tableId = tableToken?.let { t -> acc.tableTokens.entries.firstOrNull { it.value == t }?.key
            ?: throw CloudRefusal(404, "unknown_table") } ?: 0L
        val tableName = find(menu["tables"], tableId)?.get("name") ?: ""
        val lines = items.map { gi ->
            val item = find(menu["items"], gi.itemId) ?: throw CloudRefusal(400, "unknown_item")
            val variant = find(item["variants"], gi.variantId)
            val addons = list(item["groups"]).flatMap { list(it["addons"]) }.filter { long(it["id"]) in gi.addonIds }
            // A variant's price replaces the item's; add-ons add on top (unknown ids are ignored).
            val unit = (long((variant ?: item)["pricePaise"]) ?: 0) + addons.sumOf { long(it["pricePaise"]) ?: 0 }
            val name = listOfNotNull(item["name"], variant?.get("name")).joinToString(" - ")
            mapOf("itemId" to gi.itemId, "variantId" to variant?.get("id"), "addonIds" to addons.map { it["id"] },
                "qty" to gi.qty, "name" to name, "unitPaise" to unit)
        }
        val id = "ord-" + token()
        acc.orders[id] = mapOf("orderId" to id, "tableId" to tableId, "tableName" to tableName,
            "customerName" to customerName, "phone" to phone, "note" to note,
            "totalPaise" to lines.sumOf { (it["unitPaise"] as Long) * (it["qty"] as Long) },
            "createdAt" to System.currentTimeMillis(), "items" to lines)
        return id
    }

    private fun handle(ex: HttpExchange) {
        try {
            synchronized(this) { route(ex, ex.requestMethod + " " + ex.requestURI.path.removePrefix("/api/v1")) }
        } catch (e: Exception) {
            val r = e as? CloudRefusal // error codes that CloudClient.errorFor knows; anything else is a 500
            reply(ex, r?.code ?: 500, mapOf("error" to (r?.error ?: "server"), "message" to (e.message ?: "$e")))
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, call: String) {
        when {
            call == "POST /auth/register" -> return signIn(ex, register(body(ex)))
            call == "POST /auth/login" -> return signIn(ex, login(body(ex)))
            call == "POST /qr/guest/orders" -> return guestOrder(ex)
            call.startsWith("GET /media/") -> {
                val (ref, name) = call.removePrefix("GET /media/").split('/', limit = 2) + ""
                val photo = accounts.firstOrNull { it.refId == ref }?.media?.get(name)
                return raw(ex, 200, "image/jpeg", photo ?: throw CloudRefusal(404, "not_found"))
            }
        }
        val key = ex.requestHeaders.getFirst("X-Device-Key") ?: ""
        val acc = devices[key] ?: throw CloudRefusal(401, "invalid_device")
        val statusOf = Regex("POST /qr/orders/([^/]+)/status").matchEntire(call)?.groupValues?.get(1)
        when {
            call == "POST /auth/logout" -> { devices.remove(key); reply(ex, 200, emptyMap<String, Any>()) }
            call == "GET /account/status" -> reply(ex, 200, mapOf("status" to "active"))
            // The tracked events are taken (the body must parse) and not kept.
            call == "POST /device/heartbeat" -> body(ex).let { beat ->
                lastEvents = (beat["events"] as? List<*>).orEmpty().map { (it as Map<*, *>)["name"] as String }
                reply(ex, 200, mapOf("status" to "active"))
            }
            call == "POST /backup" -> {
                acc.backup = ex.requestBody.readBytes() // kept byte for byte (the client sends gzip)
                acc.backupAt = System.currentTimeMillis()
                reply(ex, 200, mapOf("backupAt" to acc.backupAt))
            }
            call == "GET /backup/latest" ->
                raw(ex, 200, "application/octet-stream", acc.backup ?: throw CloudRefusal(404, "no_backup"))
            call == "POST /qr/publish" -> publish(ex, acc)
            call == "GET /qr/orders" -> reply(ex, 200, mapOf( // answered orders are listed as closed
                "orders" to acc.orders.filterKeys { it !in acc.verdicts }.values.toList(),
                "closed" to acc.verdicts.keys.toList()))
            statusOf != null -> {
                if (statusOf !in acc.orders) throw CloudRefusal(404, "not_found")
                val b = body(ex)
                val status = (b["status"] as? String)?.takeIf { it == "accepted" || it == "rejected" }
                    ?: throw CloudRefusal(400, "invalid_input")
                acc.verdicts[statusOf] = status to (b["reason"] as? String ?: "")
                reply(ex, 200, mapOf("ok" to true))
            }
            call == "POST /media" -> {
                val name = ex.requestHeaders.getFirst("X-File-Name").orEmpty().replace(Regex("[^\\w.-]"), "_")
                acc.media[name] = ex.requestBody.readBytes()
                reply(ex, 200, mapOf("url" to "http://127.0.0.1:$port/media/${acc.refId}/$name"))
            }
            else -> throw CloudRefusal(404, "not_found")
        }
    }

    private fun register(b: Map<*, *>): Account {
        fun f(k: String) = (b[k] as? String)?.trim().orEmpty()
        val logins = listOf(f("phone"), f("email").lowercase()).filter { it.isNotEmpty() } // sign in by either
        val password = b["password"] as? String ?: ""
        if (logins.isEmpty() || password.isEmpty()) throw CloudRefusal(400, "invalid_input")
        if (accounts.any { a -> a.logins.any { it in logins } }) throw CloudRefusal(409, "already_registered")
        return Account(accounts.size + 1, logins, password, f("outletName")).also { accounts += it }
    }

    private fun login(b: Map<*, *>): Account {
        val login = (b["login"] as? String)?.trim()?.lowercase()
        // Unknown login and wrong password get the same answer: CloudError.BAD_CREDENTIALS.
        return accounts.firstOrNull { login in it.logins && it.password == b["password"] }
            ?: throw CloudRefusal(401, "bad_credentials")
    }

    private fun signIn(ex: HttpExchange, acc: Account) {
        val key = token() + token()
        devices[key] = acc
        reply(ex, 200, mapOf("outletId" to "outlet${acc.n}", "refId" to acc.refId, "outletName" to acc.name,
            "deviceId" to "dev" + key.take(8), "deviceKey" to key, "status" to "active",
            "hasBackup" to (acc.backup != null), "backupAt" to acc.backupAt))
    }

    private fun publish(ex: HttpExchange, acc: Account) {
        val text = ex.requestBody.readBytes().decodeToString()
        val tables = list(parseObject(text)["tables"]).mapNotNull { long(it["id"]) }
            .map { mapOf("tableId" to it, "token" to acc.tableTokens.getOrPut(it) { token() }) }
        acc.menuJson = text
        reply(ex, 200, mapOf("qrKey" to acc.qrKey, "tables" to tables))
    }

    private fun guestOrder(ex: HttpExchange) {
        val b = body(ex)
        fun f(k: String) = b[k] as? String ?: ""
        val items = list(b["items"]).map {
            GuestItem(long(it["itemId"]) ?: 0, long(it["qty"]) ?: 1, long(it["variantId"]),
                (it["addonIds"] as? List<*>).orEmpty().mapNotNull(::long))
        }
        val id = placeGuestOrder(f("qrKey"), b["table"] as? String, f("customerName"), items, f("phone"), f("note"))
        reply(ex, 201, mapOf("orderId" to id))
    }

    private fun body(ex: HttpExchange) = parseObject(ex.requestBody.readBytes().decodeToString())

    private fun reply(ex: HttpExchange, code: Int, value: Any?) =
        raw(ex, code, "application/json", write(value).toByteArray())

    private fun raw(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        fun start(port: Int = 0): CloudStub {
            val stub = CloudStub(HttpServer.create(InetSocketAddress("127.0.0.1", port), 0))
            stub.server.createContext("/") { stub.handle(it) }
            stub.server.start()
            return stub
        }
    }
}

fun main(args: Array<String>) {
    val stub = CloudStub.start(args.getOrNull(0)?.toInt() ?: 8787)
    println("CloudStub (a stand-in, not the real cloud) at ${stub.baseUrl}")
    println("Point CloudClient at it: -Dtablebaba.api=${stub.baseUrl}  or  TABLEBABA_API=${stub.baseUrl}")
    println("Guest order: curl -d '{\"qrKey\":\"..\",\"table\":\"<token>\",\"customerName\":\"A\"," +
        "\"items\":[{\"itemId\":1,\"qty\":2}]}' ${stub.baseUrl}/v1/qr/guest/orders")
    Thread.currentThread().join()
}

private class CloudRefusal(val code: Int, val error: String) : IllegalArgumentException(error)

private fun token() = UUID.randomUUID().toString().replace("-", "").take(16)
private fun list(v: Any?): List<Map<*, *>> = (v as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
private fun long(v: Any?): Long? = (v as? Number)?.toLong()
private fun find(v: Any?, id: Long?) = list(v).firstOrNull { long(it["id"]) == id }

private fun parseObject(text: String): Map<*, *> =
    try { CloudJson(text).parse() as Map<*, *> } catch (e: Exception) { throw CloudRefusal(400, "invalid_input") }

private fun write(v: Any?): String = when (v) {
    null, is Number, is Boolean -> v.toString()
    is Map<*, *> -> v.entries.joinToString(",", "{", "}") { write(it.key.toString()) + ":" + write(it.value) }
    is List<*> -> v.joinToString(",", "[", "]") { write(it) }
    else -> v.toString().map { c ->
        if (c == '"' || c == '\\') "\\$c" else if (c < ' ') "\\u%04x".format(c.code) else "$c"
    }.joinToString("", "\"", "\"")
}

/** Minimal JSON reader for request bodies: objects -> Map, arrays -> List, numbers -> Long/Double. */
private class CloudJson(private val s: String) {
    private var i = 0
    fun parse(): Any? = value().also { ws(); require(i == s.length) }
    private fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }
    private fun value(): Any? {
        ws()
        return when (s[i]) {
            '{' -> LinkedHashMap<String, Any?>().also { m ->
                i++; ws()
                if (s[i] == '}') i++ else do {
                    ws(); val k = string(); ws(); require(s[i++] == ':'); m[k] = value(); ws()
                } while (s[i++] == ',')
                require(s[i - 1] == '}')
            }
            '[' -> ArrayList<Any?>().also { l ->
                i++; ws()
                if (s[i] == ']') i++ else do { l += value(); ws() } while (s[i++] == ',')
                require(s[i - 1] == ']')
            }
            '"' -> string()
            else -> {
                val start = i
                while (i < s.length && s[i] !in ",]} \t\r\n") i++
                when (val t = s.substring(start, i)) {
                    "true" -> true; "false" -> false; "null" -> null
                    else -> t.toLongOrNull() ?: t.toDouble()
                }
            }
        }
    }
    private fun string(): String {
        require(s[i++] == '"')
        val sb = StringBuilder()
        while (true) {
            when (val c = s[i++]) {
                '"' -> return sb.toString()
                '\\' -> sb.append(when (val e = s[i++]) {
                    'n' -> '\n'; 't' -> '\t'; 'r' -> '\r'; 'b' -> '\b'; 'f' -> '\u000C'
                    'u' -> s.substring(i, i + 4).toInt(16).toChar().also { i += 4 }
                    else -> e
                })
                else -> sb.append(c)
            }
        }
    }
}
