/*
 * Decides which payment-app notifications count as completed spending, and queues their text in
 * app-private SharedPreferences until a consumer acknowledges it. A caller first stores an owner
 * and a set of enabled sources with configure, which stamps each newly enabled source with an
 * activation time and an epoch identity. candidateText then screens a notification's title and
 * body, and offer queues the accepted text only if the caller's Configuration snapshot still
 * matches storage. Consumers read the queue with peek or pendingSignature and remove entries with
 * acknowledge. Every read-modify-write of the preferences runs under one lock, and a seen list
 * keyed by a deterministic id keeps a reposted notification from being queued twice.
 */
package expo.modules.timemindsystem

import android.content.Context
import android.content.SharedPreferences
import java.text.Normalizer
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Filters payment-app notifications and keeps recent candidate texts in
 * app-private preferences until they are acknowledged.
 */
object PaymentNotificationStore {
    /**
     * One enabled source's registration: postedAt must be strictly greater than activeSince, and
     * identity is the epoch that was current when the source was enabled, later mixed into every
     * entry id.
     */
    data class SourceRegistration(
        val activeSince: Long,
        val identity: String,
    )

    data class Configuration(
        val ownerId: String,
        val ownerEpoch: String,
        val registrations: Map<String, SourceRegistration>,
    ) {
        val sources: Set<String> get() = registrations.keys
        /**
         * An unregistered source yields false, and so does a notification posted at exactly
         * activeSince; a registration read without a stored activation time carries
         * Long.MAX_VALUE, so it never allows anything.
         */
        fun allows(source: String, postedAt: Long): Boolean =
            registrations[source]?.let { postedAt > it.activeSince } == true
    }

    private const val PREFS = "welvovel_payment_listener"
    private const val OWNER = "ownerId"
    private const val EPOCH = "ownerEpoch"
    private const val SOURCES = "sources"
    /**
     * Key prefixes; the source key is appended, giving one activation time and one identity per
     * source.
     */
    private const val SOURCE_ACTIVATION = "activeSince:"
    private const val SOURCE_IDENTITY = "sourceIdentity:"
    private const val QUEUE = "queue"
    private const val SEEN = "seen"
    /**
     * Queue entries expire 24 hours after their receivedAt and seen ids after 7 days, both
     * measured from the notification's post time rather than the time it was stored.
     */
    private const val QUEUE_TTL_MS = 24L * 60L * 60L * 1000L
    private const val SEEN_TTL_MS = 7L * 24L * 60L * 60L * 1000L
    /**
     * The queue keeps its newest 24 entries and the seen list its newest 128; offer drops the
     * oldest beyond these.
     */
    private const val MAX_ENTRIES = 24
    private const val MAX_SEEN = 128
    /**
     * Upper bound, in chars, for the title, the body, the joined text and any text that offer
     * accepts.
     */
    const val MAX_TEXT = 1_200

    /**
     * Maps a package name to the source key used everywhere else; only these values pass configure
     * and candidateText.
     */
    private val packages = mapOf(
        "com.tencent.mm" to "wechat",
        "com.eg.android.AlipayGphone" to "alipay",
        "com.unionpay" to "unionpay",
        "com.macaupass.rechargeEasy" to "mpay",
        "hk.alipay.wallet" to "alipayhk",
        "com.octopuscards.nfc_reader" to "octopus",
        "hk.com.hsbc.paymefromhsbc" to "payme",
        "com.linepaytw.upay" to "linepay",
        "com.jkos.app" to "jkopay",
        "com.google.android.apps.walletnfcrel" to "googlewallet",
        "com.samsung.android.spay" to "samsungwallet",
        "com.paypal.android.p2pmobile" to "paypal",
    )

    private val supportedSources: Set<String> = packages.values.toSet()
    /**
     * Sources for which an amount marked only with a DOMESTIC_SYMBOL counts as a currency amount.
     */
    private val domesticSources = setOf(
        "wechat",
        "alipay",
        "unionpay",
        "mpay",
        "alipayhk",
        "octopus",
        "payme",
        "linepay",
        "jkopay",
    )
    // Domestic sources other than WeChat, Alipay and UnionPay, where a bare dollar amount counts.
    private val domesticDollarSources = domesticSources - setOf("wechat", "alipay", "unionpay")
    /**
     * Guards every read-modify-write of the preferences; Kotlin's synchronized is reentrant, so
     * peek can call acknowledge while holding it.
     */
    private val lock = Any()
    /**
     * Set when a configuration commit fails. While it is set, configuration reports no
     * registrations, so offer refuses everything and peek and pendingSignature report nothing
     * until configure commits. It lives only in memory and resets with the process.
     */
    private var configurationFailed = false

    /**
     * Returns null for any package not listed above.
     */
    fun sourceForPackage(packageName: String): String? = packages[packageName]
    fun supportedSources(): List<String> = supportedSources.toList()

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun configuration(prefs: SharedPreferences): Configuration {
        val registrations = buildMap {
            if (!configurationFailed) {
                // A source whose identity is missing or empty is left out, so offer treats it as
                // not enabled.
                prefs.getStringSet(SOURCES, null).orEmpty().forEach { source ->
                    val identity = prefs.getString("$SOURCE_IDENTITY$source", "").orEmpty()
                    if (identity.isNotEmpty()) {
                        put(
                            source,
                            SourceRegistration(
                                prefs.getLong("$SOURCE_ACTIVATION$source", Long.MAX_VALUE),
                                identity,
                            ),
                        )
                    }
                }
            }
        }
        return Configuration(
            prefs.getString(OWNER, "").orEmpty(),
            prefs.getString(EPOCH, "").orEmpty(),
            registrations,
        )
    }

    /**
     * Locked public read of the stored configuration, giving the snapshot that offer later
     * compares against.
     */
    fun configuration(ctx: Context): Configuration = synchronized(lock) {
        configuration(prefs(ctx))
    }

    fun configure(ctx: Context, ownerId: String, requestedSources: List<String>, now: Long = System.currentTimeMillis()): Boolean = synchronized(lock) {
        // Violations throw IllegalArgumentException before anything is written.
        require(ownerId.length <= 512 && supportedSources.containsAll(requestedSources))
        // A blank owner disables every source.
        val sources = if (ownerId.isNotBlank()) requestedSources.toSet() else emptySet()
        val prefs = prefs(ctx)
        val current = configuration(prefs)
        // When the stored state already matches, nothing changes and no epoch is minted, so
        // repeated calls keep the existing identities and queue.
        if (!configurationFailed && current.ownerId == ownerId && current.sources == sources && current.ownerEpoch.isNotEmpty()) return true

        // Only sources enabled both before and now for the same owner keep their activation,
        // identity and queued entries. Example: stored {a, b} and requested {a, c} for the same
        // owner keeps a, starts c at now with the new epoch, and clears b; a different owner
        // preserves nothing.
        val preserved = if (current.ownerId == ownerId) current.sources intersect sources else emptySet()
        val epoch = UUID.randomUUID().toString()
        val edit = prefs.edit()
            .putString(OWNER, ownerId)
            .putString(EPOCH, epoch)
            .putStringSet(SOURCES, sources)
        supportedSources.forEach { source ->
            if (source in preserved) {
                return@forEach
            } else if (source in sources) {
                edit.putLong("$SOURCE_ACTIVATION$source", now)
                edit.putString("$SOURCE_IDENTITY$source", epoch)
            } else {
                edit.remove("$SOURCE_ACTIVATION$source")
                edit.remove("$SOURCE_IDENTITY$source")
            }
        }
        // Queue and seen entries survive only if they are unexpired and come from a preserved
        // source; an empty result is written as null, which removes the key.
        listOf(QUEUE to QUEUE_TTL_MS, SEEN to SEEN_TTL_MS).forEach { (key, ttl) ->
            val filtered = activeEntries(prefs.getString(key, null), ttl, now).filter { it.optString("source") in preserved }
            edit.putString(key, filtered.takeIf { it.isNotEmpty() }?.let { JSONArray(it).toString() })
        }
        // commit is synchronous, so the returned flag reflects whether the write reached
        // persistent storage.
        val committed = edit.commit()
        configurationFailed = !committed
        return committed
    }

    fun clearRevokedQueue(ctx: Context) {
        synchronized(lock) {
            val prefs = prefs(ctx)
            // Without a stored queue, nothing is written.
            if (!prefs.contains(QUEUE)) return
            val epoch = UUID.randomUUID().toString()
            val edit = prefs.edit().putString(EPOCH, epoch).remove(QUEUE)
            val now = System.currentTimeMillis()
            // Moving every configured source's activation to now makes allows reject any
            // notification posted before this call. It also means a Configuration snapshot held by
            // a caller no longer equals storage, so offer refuses it. Identities stay the same.
            configuration(prefs).sources.forEach { edit.putLong("$SOURCE_ACTIVATION$it", now) }
            if (!edit.commit()) configurationFailed = true
        }
    }

    /**
     * Written as a regex escape, the symbol stays a literal rather than acting as an end anchor,
     * and it needs no Kotlin template escaping.
     */
    private const val DOLLAR = "\\x24"
    private const val CURRENCY =
        "[€£₩]|(?:HK|MOP|US|S|NT|CA|AU)$DOLLAR|CNY|RMB|HKD|MOP|USD|JPY|EUR|GBP|KRW|SGD|TWD|CAD|AUD|THB|MYR|PHP|IDR|VND|人民[币幣]|港[币幣元紙]|澳[门門][币幣元]|(?:新)?[台臺][币幣]|美元|日[元圆圓]|[欧歐]元|英[镑鎊]|[韩韓]元"
    /**
     * Symbols counted as a currency only for sources in domesticSources.
     */
    private const val DOMESTIC_SYMBOL = "[¥元圓圆]"

    /**
     * Matches a currency next to a number on either side, with only non-newline whitespace between
     * them. For example, it matches 'HK$ 12.50' or 12.50 followed by a currency, but not a
     * currency on one line with its digits on the next.
     */
    private fun amount(currency: String): String =
        "(?:$currency)[^\\S\\n]*\\d|\\d(?:[\\d.,]*\\d)?[^\\S\\n]*(?:$currency)"

    private val wechatTitle =
        Regex(
            "^(?:微信支付(?:凭证|憑證|\\s*HK|香港)?|WeChat Pay(?: HK)?)(?:$|\\s*[:：])",
            RegexOption.IGNORE_CASE,
        )
    private val wechatHKTitle =
        Regex(
            "^(?:微信支付(?:\\s*HK|香港)|WeChat Pay HK)(?:$|\\s*[:：])",
            RegexOption.IGNORE_CASE,
        )
    /**
     * Matches a completion phrase in Chinese or English that either starts the text or follows . :
     * 。 or a newline. The phrase must be followed by the end of the text, whitespace, . , 。 or a
     * currency sign, and a following 后 or 後 rejects it.
     */
    private val paymentStatus =
        Regex(
            "(?:^|[.:。\\n])\\s*(?:您|你)?(?:(?:自[動动])?(?:支付|付款|扣款|交易|消[费費])(?:已)?(?:成功|完成)|已(?:支付|付款|扣款|完成(?:支付|付款))|(?:payment|purchase) (?:successful|complete|completed))(?![后後])(?=$|[\\s:.,。¥\\x24])",
            RegexOption.IGNORE_CASE,
        )
    private val alipaySpending = Regex("您有一[笔筆]\\s*[^\\n]{1,40}\\s*的支出")
    /**
     * Needs a reminder heading, then within 180 chars a card or tail-number phrase and a spending
     * word directly followed by a currency or a digit.
     */
    private val unionpaySpending =
        Regex("(?:消[费費]提醒|交易提醒)[\\s\\S]{0,180}(?:您(?:的)?|尾[号號])[^\\n]{0,64}(?:卡[^\\n]{0,24})?消[费費]\\s*(?=人民[币幣]|[A-Z¥€£₩\\d])")
    private val explicitAmount = Regex(amount(CURRENCY), RegexOption.IGNORE_CASE)
    private val domesticAmount = Regex(amount(DOMESTIC_SYMBOL))
    private val dollarAmount = Regex(amount(DOLLAR))
    /**
     * Matches 'you paid' or 'you made a purchase of' at a sentence start, followed by an amount in
     * any currency this object knows.
     */
    private val paidAmount =
        Regex(
            "(?:^|[.:。\\n])[^\\S\\n]*you (?:paid|made a purchase of)[^\\S\\n]*:?[^\\S\\n]*(?:${amount("$CURRENCY|$DOMESTIC_SYMBOL|$DOLLAR")})",
            RegexOption.IGNORE_CASE,
        )
    /**
     * Two sources in candidateText must match this, or their text is rejected.
     */
    private val purchaseContext =
        Regex("消[费費](?:已)?(?:成功|完成)|商[户戶家店]|\\b(?:merchant|purchase|goods and services)\\b", RegexOption.IGNORE_CASE)
    /**
     * Any match makes candidateText reject the text, even when it describes a completed payment.
     */
    private val sensitiveContent =
        Regex(
            "验证码|驗證碼|动态码|動態碼|动态口令|動態口令|支付密码|支付密碼|登入密碼|登录密码|\\bOTP\\b|verification code|one.time (?:password|code)",
            RegexOption.IGNORE_CASE,
        )
    /**
     * Pending, failed, refunded, received, transferred, top-up and similar texts are rejected even
     * if a success phrase also appears.
     */
    private val nonPaymentStatus =
        Regex(
            "[未待](?:支付|付款)|(?:支付|付款)\\s*(?:中|失败|失敗|取消|超时|超時)|退款|退[货貨]|收款(?:成功|通知)|[转轉][账帳]|[充儲储]值|充值|[红紅]包|(?:payment|purchase)\\s+(?:pending|failed|declined|cancelled|canceled|received)|\\b(?:not paid|refund(?:ed)?|(?:money|funds) received|received (?:a )?payment|(?:you )?sent money|(?:money|funds) transfer|top[ -]?up|deposit|withdrawal)\\b",
            RegexOption.IGNORE_CASE,
        )

    /**
     * Returns the trimmed title and body joined by a newline if they read as a completed spend
     * with a currency amount, otherwise null. Checks run on an NFKC-normalized copy so fullwidth
     * digits and colons match the ASCII patterns, but the returned text is the unnormalized join.
     */
    fun candidateText(source: String, title: CharSequence, body: CharSequence): String? {
        if (source !in supportedSources) return null
        // Each part is bounded separately here, and the joined text is bounded again below.
        if (title.length > MAX_TEXT || body.length > MAX_TEXT) return null
        val normalizedTitle = Normalizer.normalize(title, Normalizer.Form.NFKC).trim()
        // This one source must also have a title matching wechatTitle.
        if (source == "wechat" && !wechatTitle.containsMatchIn(normalizedTitle)) return null

        // An empty part is dropped and a body equal to the title appears only once. For example, a
        // 700-char title and a 700-char body join to 1,401 chars and fail the next check.
        val text = listOf(title.toString().trim(), body.toString().trim())
            .filter { it.isNotEmpty() }
            .distinct()
            .joinToString("\n")
        if (text.length > MAX_TEXT) return null
        val content = Normalizer.normalize(text, Normalizer.Form.NFKC)
        if (
            (source == "payme" || source == "paypal") &&
            !purchaseContext.containsMatchIn(content)
        ) return null
        val completed = paymentStatus.containsMatchIn(content) ||
            paidAmount.containsMatchIn(content)
        val spending = (
            (source == "alipay" || source == "alipayhk") &&
                alipaySpending.containsMatchIn(content)
            ) || (
            source == "unionpay" &&
                unionpaySpending.containsMatchIn(content)
            )

        val explicitCurrency = explicitAmount.containsMatchIn(content)
        val domesticDefaultCurrency = source in domesticSources &&
            domesticAmount.containsMatchIn(content)
        // Bare dollar amounts count only for sources in domesticDollarSources, or for the source
        // gated by wechatTitle when wechatHKTitle also matches.
        val regionalDollar = (
            source in domesticDollarSources ||
                (source == "wechat" && wechatHKTitle.containsMatchIn(normalizedTitle))
            ) &&
            dollarAmount.containsMatchIn(content)
        // Both a completion or spending signal and at least one qualifying amount are required.
        if (!(completed || spending) || !(explicitCurrency || domesticDefaultCurrency || regionalDollar)) return null
        if (
            sensitiveContent.containsMatchIn(content) ||
            nonPaymentStatus.containsMatchIn(content)
        ) return null
        return text
    }

    /**
     * Queues text under a deterministic id and returns true only if both lists committed. expected
     * is the caller's earlier snapshot; if configure or clearRevokedQueue has changed the source's
     * registration since then, the offer fails.
     */
    fun offer(ctx: Context, expected: Configuration, source: String, key: String, postedAt: Long, text: String, now: Long = System.currentTimeMillis()
    ): Boolean = synchronized(lock) {
        val prefs = prefs(ctx)
        val current = configuration(prefs)
        val registration = current.registrations[source] ?: return false
        if (
            current.ownerId.isBlank() ||
            expected.ownerId != current.ownerId ||
            expected.registrations[source] != registration ||
            !current.allows(source, postedAt) ||
            postedAt > now ||
            postedAt <= now - QUEUE_TTL_MS ||
            key.isBlank() ||
            text.isBlank() ||
            text.length > MAX_TEXT
        ) return false

        // A name-based UUID of identity, source, key and postedAt, separated by NUL chars, gives
        // the same id each time the same notification is offered under the same registration, so
        // the seen check drops repeats for 7 days.
        val id = UUID.nameUUIDFromBytes(
            "${registration.identity}\u0000$source\u0000$key\u0000$postedAt".toByteArray(Charsets.UTF_8),
        ).toString()
        val queueRaw = prefs.getString(QUEUE, null)
        val seenRaw = prefs.getString(SEEN, null)
        val seen = activeEntries(seenRaw, SEEN_TTL_MS, now)
        if (seen.any { it.optString("id") == id }) return false

        // Expired entries are pruned as a side effect of every write.
        val queue = activeEntries(queueRaw, QUEUE_TTL_MS, now) + JSONObject()
            .put("id", id)
            .put("source", source)
            .put("text", text)
            .put("receivedAt", postedAt)
        val seenEntry = JSONObject().put("id", id).put("source", source).put("receivedAt", postedAt)
        val committed = prefs.edit()
            .putString(QUEUE, JSONArray(queue.takeLast(MAX_ENTRIES)).toString())
            .putString(SEEN, JSONArray((seen + seenEntry).takeLast(MAX_SEEN)).toString())
            .commit()
        // On failure, the previous raw strings are written back; a null raw value removes the key.
        if (!committed) {
            prefs.edit().putString(QUEUE, queueRaw).putString(SEEN, seenRaw).commit()
        }
        return committed
    }

    /**
     * Returns unexpired queue entries, each stamped with the current owner and epoch, after
     * calling acknowledge with no ids to prune expired entries from storage. Nothing is returned
     * when no sources are registered.
     */
    fun peek(ctx: Context, now: Long = System.currentTimeMillis()): List<Map<String, Any>> = synchronized(lock) {
        val prefs = prefs(ctx)
        val config = configuration(prefs)
        if (config.sources.isEmpty()) return emptyList()
        acknowledge(ctx, emptyList(), now)
        return activeEntries(prefs.getString(QUEUE, null), QUEUE_TTL_MS, now).map { entry ->
            mapOf(
                "id" to entry.getString("id"),
                "ownerId" to config.ownerId,
                "ownerEpoch" to config.ownerEpoch,
                "source" to entry.getString("source"),
                "text" to entry.getString("text"),
                "receivedAt" to entry.getLong("receivedAt"),
            )
        }
    }

    /**
     * Joins the epoch and the queued ids; for example, epoch E with ids a and b gives 'E:a|b'. The
     * result changes whenever the epoch or the queue's membership changes, and is null when
     * nothing is pending or no source is registered.
     */
    fun pendingSignature(ctx: Context): String? = synchronized(lock) {
        val prefs = prefs(ctx)
        val config = configuration(prefs)
        if (config.sources.isEmpty()) return null
        val queue = activeEntries(prefs.getString(QUEUE, null), QUEUE_TTL_MS, System.currentTimeMillis())
        if (queue.isEmpty()) null else queue.joinToString("|", prefix = "${config.ownerEpoch}:") { it.getString("id") }
    }

    /**
     * Removes the given ids and any expired entries from the queue; unknown ids are ignored, and a
     * missing queue counts as success.
     */
    fun acknowledge(ctx: Context, ids: List<String>, now: Long = System.currentTimeMillis()): Boolean = synchronized(lock) {
        val prefs = prefs(ctx)
        val raw = prefs.getString(QUEUE, null) ?: return true
        val acknowledged = ids.toSet()
        val active = activeEntries(raw, QUEUE_TTL_MS, now)
        val remaining = active.filter { it.optString("id") !in acknowledged }
        val current = raw.readArray()
        // When the stored array parsed and nothing was removed, no write happens; an unparsable
        // queue gives null here and is cleared.
        if (current != null && remaining.size == current.length()) return true
        val edit = prefs.edit()
        if (remaining.isEmpty()) edit.remove(QUEUE) else edit.putString(QUEUE, JSONArray(remaining).toString())
        val committed = edit.commit()
        // A failed commit is followed by an attempt to restore the original string.
        if (!committed) prefs.edit().putString(QUEUE, raw).commit()
        return committed
    }

    /**
     * Keeps only JSONObject elements whose receivedAt is newer than now - ttl. A missing
     * receivedAt reads as 0 and counts as expired, and null or malformed input gives an empty
     * list.
     */
    private fun activeEntries(raw: String?, ttl: Long, now: Long): List<JSONObject> =
        raw.readArray()?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }
                .filter { it.optLong("receivedAt", 0L) > now - ttl }
        } ?: emptyList()

    /**
     * Null input and JSON that fails to parse as an array both give null.
     */
    private fun String?.readArray(): JSONArray? = try { this?.let(::JSONArray) } catch (_: JSONException) { null }
}
