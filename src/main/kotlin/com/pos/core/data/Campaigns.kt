package com.pos.core.data

import app.cash.sqldelight.db.QueryResult
import com.pos.core.db.PosDatabase
import com.pos.core.db.PosQueries
import com.pos.core.db.Wa_campaign
import com.pos.core.db.Wa_message
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * WhatsApp wishes and campaigns: the marketing settings, audiences, the send
 * queue and its pacing.  Pure Kotlin over SQLDelight; the send transport lives
 * elsewhere.
 */
class Campaigns(
    private val db: PosDatabase,
    private val repo: PosRepository,
    private val zone: ZoneId = ZoneId.of("Asia/Kolkata"),
) {
    private val q: PosQueries = db.posQueries

    // ---- settings ----

    /** The marketing settings, falling back to the [WaSettings] defaults for
     *  anything unset, blank or unparsable. */
    fun settings(): WaSettings {
        val d = WaSettings()
        return WaSettings(
            wishesOn = repo.setting(KEY_WISHES)?.let { it == "1" } ?: d.wishesOn,
            birthdayText = repo.setting(KEY_BIRTHDAY)?.ifBlank { null } ?: d.birthdayText,
            anniversaryText = repo.setting(KEY_ANNIVERSARY)?.ifBlank { null } ?: d.anniversaryText,
            fromHour = repo.setting(KEY_FROM)?.toIntOrNull()?.coerceIn(0, 23) ?: d.fromHour,
            toHour = repo.setting(KEY_TO)?.toIntOrNull()?.coerceIn(1, 24) ?: d.toHour,
            dailyCap = repo.setting(KEY_CAP)?.toIntOrNull()?.coerceIn(1, MAX_CAP) ?: d.dailyCap,
        )
    }

    fun saveSettings(w: WaSettings) {
        repo.putSetting(KEY_WISHES, if (w.wishesOn) "1" else "0")
        repo.putSetting(KEY_BIRTHDAY, w.birthdayText)
        repo.putSetting(KEY_ANNIVERSARY, w.anniversaryText)
        repo.putSetting(KEY_FROM, w.fromHour.toString())
        repo.putSetting(KEY_TO, w.toHour.toString())
        // The cap is clamped both when saved and when read back. The hours are clamped only when
        // read.
        repo.putSetting(KEY_CAP, w.dailyCap.coerceIn(1, MAX_CAP).toString())
    }

    // ---- audiences ----

    /** One campaign recipient, resolved to a sendable phone. */
    data class Recipient(val customerId: Long, val phone: String, val name: String)

    /** Resolve an [audience] to the customers we may message: has a valid phone
     *  and hasn't opted out. */
    fun audience(audience: Audience, now: Long): List<Recipient> {
        val cutoff = now - 30 * DAY_MS
        return q.waAudienceRows().executeAsList()
            .filter { it.no_updates == 0L && phoneOf(it.phone) != null }
            .filter { when (audience) {
                Audience.ALL -> true
                // Customers who never visited count as visit time 0, so they are left out here.
                // They are also left out of NOT_SEEN_30_DAYS.
                Audience.VISITED_30_DAYS -> (it.last_visit ?: 0L) >= cutoff
                Audience.NOT_SEEN_30_DAYS -> it.last_visit != null && it.last_visit < cutoff
            } }
            .map { Recipient(it.id, phoneOf(it.phone) ?: "", it.name) }
    }

    // ---- campaigns (admin) ----

    /** Creates a campaign and queues it for today's audience.  Returns rows queued. */
    fun create(message: String, audience: Audience, repeatWeekday: Int?, now: Long): Int {
        require(message.isNotBlank()) { "message is empty" }
        require(repeatWeekday == null || repeatWeekday in 1..7) { "weekday must be 1..7" }
        val today = dayOf(now)
        // The transaction keeps lastInsertRowId on the insert's connection and saves the campaign
        // together with its queue rows.
        return db.transactionWithResult {
            q.insertWaCampaign(message.trim(), audience.name, repeatWeekday?.toLong(), today.toString(), now)
            val id = q.lastInsertRowId().executeAsOne()
            // A new campaign is queued right away for today.
            queueCampaign(id, message.trim(), audience, today, now)
        }
    }

    fun campaigns(): List<Wa_campaign> = q.waCampaigns().executeAsList()

    /** Pause/resume. */
    fun setActive(id: Long, active: Boolean): QueryResult<Long> = q.setWaCampaignActive(if (active) 1 else 0, id)

    // ---- the queue ----

    /** Build today's wishes (from customer dates) and the repeating campaigns
     *  due today.  Returns rows newly queued. */
    fun queueForToday(now: Long): Int {
        val today = dayOf(now)
        val w = settings()
        var queued = 0
        db.transaction {
            if (w.wishesOn) {
                for ((c, day) in repo.customerDays(today)) {
                    val phone = phoneOf(c.phone) ?: continue       // no valid number: skipped silently
                    if (c.no_updates != 0L) continue
                    val tpl = if (day == CustomerDay.BIRTHDAY) w.birthdayText else w.anniversaryText
                    // The key permits one wish per customer, kind and year. Only rows the insert
                    // actually added count toward the total.
                    queued += insert(
                        kind = day.name,
                        campaignId = null,
                        customerId = c.id,
                        phone = phone,
                        body = render(tpl, c.name),
                        key = "${day.name}:${c.id}:${today.year}",
                        now = now,
                    )
                }
            }
            // The last_run check stops a second call on the same day from queueing a campaign
            // again.
            for (c in campaigns().filter {
                it.active == 1L &&
                    it.repeat_weekday?.toInt() == today.dayOfWeek.value &&
                    it.last_run != today.toString()
            }) {
                // last_run advances even when nothing new was queued.
                queued += queueCampaign(c.id, c.message, Audience.valueOf(c.audience), today, now)
                // This runs inside the same transaction as the queueing, so last_run and the
                // queued rows are saved together or not at all.
                q.setWaCampaignRun(today.toString(), c.id)
            }
        }
        return queued
    }

    /** The sender's pacing decision, made tick by tick.  Null = send the next
     *  now; millis = wake me then. */
    fun waitMs(now: Long, lastSentAt: Long?, gapMs: Long): Long? {
        val w = settings()
        val hour = Instant.ofEpochMilli(now).atZone(zone).hour
        // fromHour is inclusive and toHour exclusive, so toHour 24 allows sends until midnight. If
        // fromHour is not below toHour, every hour falls outside and the sender only ever waits.
        if (hour < w.fromHour || hour >= w.toHour) return HOUR_MS          // outside the window
        // The cap counts sends since local midnight in [zone], so it resets at the start of each
        // local day, not at UTC midnight.
        if (q.waSentSince(startOfDay(now)).executeAsOne() >= w.dailyCap.toLong()) {
            return HOUR_MS    // daily cap reached
        }
        // Time until the gap since the last send has passed, e.g. lastSentAt 1000, gap 5000, now
        // 4000 gives 2000 ms. With no previous send, or a gap already over, this is zero or less,
        // and the result is null: send now.
        val wait = lastSentAt?.let { it + gapMs - now } ?: 0L
        return wait.takeIf { it > 0 }                                      // not yet → wait it out
    }

    /** The next sendable message, or null when the queue is empty. */
    fun next(): Wa_message? = q.nextWaMessage().executeAsOneOrNull()

    /** Record what the sender found.  [SendOutcome.NOT_LOGGED_IN] records
     *  nothing: nothing was attempted. */
    fun record(m: Wa_message, outcome: SendOutcome, now: Long) {
        when (outcome) {
            SendOutcome.SENT -> q.markWaSent(now, m.id)
            SendOutcome.BAD_NUMBER -> q.markWaTry(outcome.name, 1, m.id)
            SendOutcome.FAILED -> q.markWaTry(outcome.name, MAX_TRIES.toLong(), m.id)
            SendOutcome.NOT_LOGGED_IN -> Unit
        }
    }

    /** STOP handling: opts the phone out in the register and drops anything
     *  still queued for it.  False = phone didn't parse to 10 digits. */
    fun stop(phone: String, now: Long): Boolean {
        // The last 10 digits are used without the 6–9 check, so any prefix such as +91 or 0 is
        // ignored.
        val digits = phone.filter { it.isDigit() }.takeLast(10)
        if (digits.length != 10) return false
        db.transaction {
            q.stopWaPhone(now, digits)
            // Queued rows store the phoneOf form, so the country code is added back to match them.
            q.dropWaPendingForPhone(WA_COUNTRY + digits)
        }
        return true
    }

    /** Today's message counts by status (status → n). */
    fun countsToday(now: Long): Map<String, Long> =
        q.waCounts(startOfDay(now)).executeAsList().associate { it.status to it.n }

    /** The most recent messages, capped at [limit]. */
    fun recent(limit: Long = 50): List<Wa_message> = q.waRecent(limit).executeAsList()

    // ---- internals ----

    /** One campaign's audience → queue rows.  Returns rows newly inserted. */
    private fun queueCampaign(id: Long, message: String, audience: Audience, today: LocalDate, now: Long): Int {
        var queued = 0
        for (r in audience(audience, now)) {
            queued += insert(
                kind = "CAMPAIGN",
                campaignId = id,
                customerId = r.customerId,
                phone = r.phone,
                body = render(message, r.name) + STOP_LINE,
                key = "CAMPAIGN:$id:$today:${r.customerId}",
                now = now,
            )
        }
        return queued
    }

    /** @return the number of rows the insert changed. */
    private fun insert(kind: String, campaignId: Long?, customerId: Long?, phone: String, body: String, key: String, now: Long): Int {
        q.insertWaMessage(kind, campaignId, customerId, phone, body, key, now)
        // This reads the change count of the insert just before it, so it must come right after
        // that insert.
        return q.waChanges().executeAsOne().toInt()
    }

    private fun dayOf(now: Long): LocalDate = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()

    private fun startOfDay(now: Long): Long =
        dayOf(now).atStartOfDay(zone).toInstant().toEpochMilli()

    /** `{name}` → first name; `{outlet}` → the profile name. */
    fun render(template: String, name: String): String {
        // Only the first word of the name is used. A blank name becomes "there".
        val first = name.trim().substringBefore(' ').ifBlank { "there" }
        return template.replace("{name}", first)
            .replace("{outlet}", repo.outletProfile().name.ifBlank { "us" })
    }

    companion object {
        const val WA_COUNTRY = "91"
        const val MAX_TRIES = 3
        const val MAX_CAP = 200
        const val STOP_LINE = "\n\nReply STOP to stop offers."

        /** WhatsApp contact phone (91 + 10 digits) for a stored mobile, or null.
         *  Accepts a leading `0` or a 12-digit `91` form; the 10-digit number
         *  must start with 6, 7, 8 or 9. */
        fun phoneOf(raw: String): String? {
            val d = raw.filter { it.isDigit() }
            val ten = when {
                // A 12-digit number with the country prefix loses it. Otherwise one leading 0 is
                // removed, so "098765 43210" becomes "9876543210" and then "919876543210".
                d.length == 12 && d.startsWith(WA_COUNTRY) -> d.drop(2)
                else -> d.removePrefix("0")
            }
            return if (ten.length == 10 && ten[0] in '6'..'9') WA_COUNTRY + ten else null
        }

        private const val KEY_WISHES = "wa.wishes"             // "1"/"0"
        private const val KEY_BIRTHDAY = "wa.birthday_text"
        private const val KEY_ANNIVERSARY = "wa.anniversary_text"
        private const val KEY_FROM = "wa.from_hour"
        private const val KEY_TO = "wa.to_hour"
        private const val KEY_CAP = "wa.daily_cap"

        private const val DAY_MS = 24L * 60 * 60 * 1000
        private const val HOUR_MS = 60L * 60 * 1000
    }
}
