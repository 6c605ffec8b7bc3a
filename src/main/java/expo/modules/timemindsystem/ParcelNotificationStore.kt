/*
 * Keeps parcel pick-up notifications in private SharedPreferences until they are acknowledged.
 * Each notification is tied to an owner id and a random epoch. Text pulled from notification
 * extras by extractText is screened by matches. offer then appends a JSON row to a bounded queue
 * and records a SHA-256 of the text so repeats are dropped. peek reads the rows of the current
 * owner and epoch, acknowledge removes rows by id, and consume does both. Every write runs under
 * one lock and uses commit, and a failed commit writes the previous values back.
 */
package expo.modules.timemindsystem

import android.app.Notification
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import java.security.MessageDigest
import java.text.Normalizer
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Persists parcel pick-up notifications per owner until they are acknowledged. */
object ParcelNotificationStore {
  const val PREFS = "welvovel_parcel_listener"
  private const val KEY_ENABLED = "enabled"
  private const val KEY_OWNER = "ownerId"
  private const val KEY_OWNER_EPOCH = "ownerEpoch"
  private const val KEY_QUEUE = "queue"
  private const val KEY_SEEN = "seen"
  /**
   * The queue keeps only the newest MAX_ENTRIES rows, and offer truncates stored text to MAX_TEXT
   * characters.
   */
  const val MAX_ENTRIES = 50
  const val MAX_TEXT = 4000
  /**
   * The seen list holds up to 200 text hashes. Once a hash falls off the front, the same text can
   * be queued again.
   */
  private const val MAX_SEEN = 200

  /** Pick-up code cues: code keywords, or a code followed by a pick-up phrase. */
  val KEYWORDS = Regex(
    buildString {
      // There are five alternatives: a pick-up word plus a code word, a locker-opening word plus a
      // code word, English "pickup/collection/locker code/pin", a code after a "with/please use"
      // cue followed by a pick-up phrase, and "enter at store/station" plus a code followed
      // closely by a pick-up word.
      append("(?:")
      append("取件|取货|取貨|提货|提貨|自提|提取|提件")
      append(")\\s*(?:")
      append("验证码|驗證碼|码|碼|密码|密碼|编码|編碼|编号|編號|号|號")
      append(")")
      append("|(?:开箱|開箱|开柜|開櫃|柜门|櫃門)\\s*(?:码|碼|密码|密碼)")
      // The lookarounds stop the English phrases from matching inside longer alphanumeric words.
      append("|(?<![A-Za-z0-9_])(?:pick[-\\s]*up|collection|locker)\\s*(?:codes?|pins?)(?![A-Za-z0-9_])")
      append("|(?:凭|憑|请用|請用)\\s*[【\\[「『（(“\"]?\\s*")
      append(ITEM_CODE_PATTERN)
      // Up to 160 characters may sit between the code and the pick-up phrase. The gap cannot cross
      // sentence-ending punctuation, a blank line or a bracketed heading containing a CJK
      // character, so a code from one message does not pair with a phrase from the next.
      append("(?:(?!\\n\\s*\\n|[【\\[][^】\\]\\n]{0,31}[\\u4e00-\\u9fff])[^。；;！？!?]){0,160}")
      append("(?:")
      append("取件|取货|取貨|提货|提貨|领取|領取|取快递|取快遞|取")
      // The (?!消) check stops 取消 ("cancel") from being read as a pick-up verb.
      append("(?!消)[^。；;！？!?\\n]{0,20}?(?:包裹|快件|郵件|邮件)")
      append("|(?:免费取|免費取|来取|來取|尽早取|盡早取|尽快取|儘快取|速取)")
      append(")")
      append("|(?:到店|到站)\\s*(?:输入|輸入)\\s*")
      append(ITEM_CODE_PATTERN)
      // The lookahead requires a pick-up word within 40 characters on the same line and sentence
      // after the code.
      append("(?=[^。；;！？!?\\n]{0,40}(?:取件|取货|取貨|取包裹))")
    },
    RegexOption.IGNORE_CASE
  )
  /**
   * A code must contain a digit. For example, "AB-12" passes the lookahead, but "AB-CD" does not.
   * Being a compile-time constant, its value is inlined into KEYWORDS even though it is declared
   * later.
   */
  private const val ITEM_CODE_PATTERN =
    "(?=(?:[A-Za-z]+\\s*[-_]\\s*)*[A-Za-z]*\\d)" +
    "[A-Za-z\\d]+(?:\\s*[-_]\\s*[A-Za-z\\d]+)*"

  /**
   * A match ending in one of these generic collection verbs only counts when its block also
   * contains a PARCEL_CONTEXT word.
   */
  private val CONTEXT_REQUIRED_ENDING =
    Regex("(?:领取|領取|免费取|免費取|来取|來取|尽早取|盡早取|尽快取|儘快取|速取)$")

  private val NORMALIZED_DASHES = Regex("[－—–−‐‑‒]")

  private val INVISIBLE_FORMATTING = Regex("[\\u200b-\\u200d\\ufeff]")

  /**
   * Splits text on blank lines, before bracketed headings that contain a CJK character (a
   * lookahead, so the bracket stays in the next block), and on newlines that start a typical
   * parcel sentence.
   */
  private val MESSAGE_BOUNDARY = Regex(
    "\\n\\s*\\n|(?=[【\\[〖][^】\\]〗\\n]{0,15}[\\u4e00-\\u9fff][^】\\]〗\\n]{0,15}[】\\]〗])|" +
      "\\n(?=(?:您的?|包裹|快递|快遞|快件|已到|已送达|已送達))"
  )

  private val PARCEL_CONTEXT = Regex(
    "包裹|快件|快递|快遞|郵件|邮件|菜鸟|菜鳥|兔喜生活|驿站|驛站|喵站|丰巢柜|豐巢櫃|" +
      "丰巢智能柜|豐巢智能櫃|智能柜|智能櫃|自助柜|自助櫃|自提柜|自提櫃|自提点|自提點|" +
      "代收点|代收點|服务站|服務站|顺丰站|順豐站|营业点|營業點|营业部|營業部|" +
      "门店|門店|便利店|超市|i郵箱|i邮箱"
  )

  private val lock = Any()

  private fun prefs(ctx: Context) =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * Any failure while reading the preferences is reported as disabled.
   */
  fun isEnabled(ctx: Context): Boolean = try {
    prefs(ctx).getBoolean(KEY_ENABLED, false)
  } catch (_: Throwable) {
    false
  }

  fun setEnabled(ctx: Context, enabled: Boolean) = synchronized(lock) {
    val prefs = prefs(ctx)
    val previousEnabled = prefs.getBoolean(KEY_ENABLED, false)
    val previousQueue = prefs.getString(KEY_QUEUE, null)
    val previousSeen = prefs.getString(KEY_SEEN, null)
    val previousEpoch = prefs.getString(KEY_OWNER_EPOCH, null)
    val edit = prefs.edit().putBoolean(KEY_ENABLED, enabled)
    // Queue and seen list are cleared on every disable. The epoch only rotates when the listener
    // goes from enabled to disabled.
    if (!enabled) {
      // A disabled listener must leave no incomplete observation. Rotating the
      // owner epoch makes all still-queued results from older observations fail
      // closed on the next poll; rows are never handed to JS across an epoch.
      edit.remove(KEY_QUEUE).remove(KEY_SEEN)
      if (previousEnabled) edit.putString(KEY_OWNER_EPOCH, UUID.randomUUID().toString())
    }
    // If the commit fails, the earlier values are written back and the caller gets an
    // IllegalStateException.
    if (!edit.commit()) {
      prefs.edit()
        .putBoolean(KEY_ENABLED, previousEnabled)
        .putString(KEY_QUEUE, previousQueue)
        .putString(KEY_SEEN, previousSeen)
        .putString(KEY_OWNER_EPOCH, previousEpoch)
        .commit()
      throw IllegalStateException("Parcel listener setting could not be saved")
    }
  }

  /** Current observation owner and its epoch. */
  fun ownerState(ctx: Context): Map<String, String> = synchronized(lock) {
    val prefs = prefs(ctx)
    // Unset values come back as empty strings.
    mapOf(
      "ownerId" to (prefs.getString(KEY_OWNER, "") ?: ""),
      "ownerEpoch" to (prefs.getString(KEY_OWNER_EPOCH, "") ?: "")
    )
  }

  /**
   * Claim the observation for one owner. A changed owner rotates the epoch and
   * discards notifications captured under the previous owner.
   */
  fun setOwner(ctx: Context, ownerId: String): Map<String, String> = synchronized(lock) {
    // Ids longer than 512 characters cause an IllegalArgumentException. An empty id is accepted,
    // but offer then refuses to queue anything.
    require(ownerId.length <= 512) { "Invalid parcel notification owner" }
    val prefs = prefs(ctx)
    val previousOwner = prefs.getString(KEY_OWNER, "") ?: ""
    val previousEpoch = prefs.getString(KEY_OWNER_EPOCH, "") ?: ""
    // When the owner is unchanged and already has an epoch, the queue and seen list are kept
    // untouched.
    if (previousOwner == ownerId && previousEpoch.isNotEmpty()) return ownerState(ctx)
    val previousQueue = prefs.getString(KEY_QUEUE, null)
    val previousSeen = prefs.getString(KEY_SEEN, null)
    val epoch = UUID.randomUUID().toString()
    if (!prefs.edit()
        .putString(KEY_OWNER, ownerId)
        .putString(KEY_OWNER_EPOCH, epoch)
        .remove(KEY_QUEUE)
        .remove(KEY_SEEN)
        .commit()
    ) {
      prefs.edit()
        .putString(KEY_OWNER, previousOwner)
        .putString(KEY_OWNER_EPOCH, previousEpoch)
        .putString(KEY_QUEUE, previousQueue)
        .putString(KEY_SEEN, previousSeen)
        .commit()
      throw IllegalStateException("Parcel notification owner could not be saved")
    }
    mapOf("ownerId" to ownerId, "ownerEpoch" to epoch)
  }

  /** True when the notification text looks like a parcel pick-up message. */
  fun matches(text: String): Boolean {
    // NFKC turns full-width letters and digits into ASCII, dash variants become "-", and
    // zero-width characters are removed. As a result, a keyword split by an invisible character
    // still matches.
    val normalized = text
      .let { Normalizer.normalize(it, Normalizer.Form.NFKC) }
      .replace(NORMALIZED_DASHES, "-")
      .replace(INVISIBLE_FORMATTING, "")
    // A block passes when any keyword match either lacks a context-required ending or has parcel
    // context in that same block.
    return normalized.split(MESSAGE_BOUNDARY).any { block ->
      KEYWORDS.findAll(block).any { match ->
        !CONTEXT_REQUIRED_ENDING.containsMatchIn(match.value) ||
          PARCEL_CONTEXT.containsMatchIn(block)
      }
    }
  }

  /**
   * Concatenate title, text, text lines and messaging-style message bodies,
   * skipping parts already contained in another.
   */
  fun extractText(extras: Bundle): String {
    val parts = mutableListOf<String>()

    fun add(value: CharSequence?) {
      val text = value?.toString()?.trim().orEmpty()
      // Text already contained in an earlier part is skipped. For example, title "Parcel" followed
      // by text "Parcel at locker, code 12": the longer text replaces the title and moves to the
      // end.
      if (text.isEmpty() || parts.any { it.contains(text) }) return
      parts.removeAll { text.contains(it) }
      parts.add(text)
    }

    add(extras.getCharSequence(Notification.EXTRA_TITLE))
    add(extras.getCharSequence(Notification.EXTRA_BIG_TEXT))
    add(extras.getCharSequence(Notification.EXTRA_TEXT))
    extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
      ?.filterNotNull()
      ?.joinToString("\n")
      ?.let(::add)
    // Messaging-style entries are Bundles, and only their "text" value is used.
    extras.getParcelableArray(Notification.EXTRA_MESSAGES)?.forEach { message ->
      add((message as? Bundle)?.getCharSequence("text"))
    }
    return parts.joinToString("\n").take(MAX_TEXT)
  }

  /**
   * Append a notification if it matches, the listener is enabled and the
   * notification is new. Returns true when it was queued.
   */
  fun offer(
    ctx: Context,
    rawText: String,
    packageName: String,
    postedAt: Long,
    expectedOwnerId: String? = null,
    expectedOwnerEpoch: String? = null
  ): Boolean {
    val text = rawText.take(MAX_TEXT)
    // The regex check runs before the lock is taken, so matching does not block other store calls.
    if (!matches(text)) return false
    synchronized(lock) {
      val prefs = prefs(ctx)
      if (!prefs.getBoolean(KEY_ENABLED, false)) return false
      val ownerId = prefs.getString(KEY_OWNER, "") ?: ""
      val ownerEpoch = prefs.getString(KEY_OWNER_EPOCH, "") ?: ""
      if (ownerId.isEmpty() || ownerEpoch.isEmpty()) return false
      // The expected owner and epoch let a caller drop a notification when the owner changed after
      // the caller read the state.
      if (expectedOwnerId != null && ownerId != expectedOwnerId) return false
      if (expectedOwnerEpoch != null && ownerEpoch != expectedOwnerEpoch) return false
      // The hash covers only the text, so the same text posted by another package or at another
      // time is treated as a repeat.
      val hash = sha256(text)
      val previousQueue = prefs.getString(KEY_QUEUE, null)
      val previousSeen = prefs.getString(KEY_SEEN, null)
      val seen = readArray(previousSeen)
      for (i in 0 until seen.length()) {
        if (seen.optString(i) == hash) return false // deduplicate repeated postings
      }
      val queue = readArray(previousQueue)
      val entry = JSONObject()
        .put("id", UUID.randomUUID().toString())
        .put("ownerId", ownerId)
        .put("ownerEpoch", ownerEpoch)
        .put("text", text)
        .put("packageName", packageName)
        .put("postedAt", postedAt)
      queue.put(entry)
      seen.put(hash)
      // For example, a 51st row makes tail drop the oldest row and keep the newest 50.
      val committed = prefs.edit()
        .putString(KEY_QUEUE, tail(queue, MAX_ENTRIES).toString())
        .putString(KEY_SEEN, tail(seen, MAX_SEEN).toString())
        .commit()
      if (!committed) {
        prefs.edit()
          .putString(KEY_QUEUE, previousQueue)
          .putString(KEY_SEEN, previousSeen)
          .commit()
      }
      // On a failed commit, nothing is queued and false is returned.
      return committed
    }
  }

  /** Queued rows of the current owner and epoch; the queue is left unchanged. */
  fun peek(ctx: Context): List<Map<String, Any?>> = synchronized(lock) {
    val prefs = prefs(ctx)
    // A disabled listener or a missing owner or epoch yields an empty list, even if rows are
    // stored.
    if (!prefs.getBoolean(KEY_ENABLED, false)) return emptyList()
    val ownerId = prefs.getString(KEY_OWNER, "") ?: ""
    val ownerEpoch = prefs.getString(KEY_OWNER_EPOCH, "") ?: ""
    if (ownerId.isEmpty() || ownerEpoch.isEmpty()) return emptyList()
    val queue = readArray(prefs.getString(KEY_QUEUE, null))
    val result = mutableListOf<Map<String, Any?>>()
    for (i in 0 until queue.length()) {
      val entry = queue.optJSONObject(i) ?: continue
      val id = entry.optString("id", "")
      val text = entry.optString("text", "")
      // Rows missing an id or text, and rows from another owner or epoch, are skipped but left in
      // storage.
      if (id.isEmpty() || text.isEmpty()) continue
      if (entry.optString("ownerId", "") != ownerId ||
        entry.optString("ownerEpoch", "") != ownerEpoch
      ) continue
      result.add(
        mapOf(
          "id" to id,
          "ownerId" to ownerId,
          "ownerEpoch" to ownerEpoch,
          "text" to text,
          "packageName" to entry.optString("packageName", ""),
          "postedAt" to entry.optLong("postedAt", 0L).toDouble()
        )
      )
    }
    return result
  }

  /**
   * Remove the given ids from the current owner's queue. Rows added in the
   * meantime have their own ids and stay queued.
   */
  fun acknowledge(ctx: Context, ids: List<String>): Boolean = synchronized(lock) {
    val acknowledged = ids.toHashSet()
    // An empty id list succeeds without writing anything.
    if (acknowledged.isEmpty()) return true
    val prefs = prefs(ctx)
    val ownerId = prefs.getString(KEY_OWNER, "") ?: ""
    val ownerEpoch = prefs.getString(KEY_OWNER_EPOCH, "") ?: ""
    val previousQueue = prefs.getString(KEY_QUEUE, null)
    val queue = readArray(previousQueue)
    val remaining = JSONArray()
    var removed = false
    for (i in 0 until queue.length()) {
      val entry = queue.optJSONObject(i) ?: continue
      if (
        entry.optString("ownerId", "") == ownerId &&
        entry.optString("ownerEpoch", "") == ownerEpoch &&
        acknowledged.contains(entry.optString("id", ""))
      ) {
        removed = true
      } else {
        // Rows of other owners or epochs, and ids not listed, are copied back unchanged.
        remaining.put(entry)
      }
    }
    // When nothing matched, the call succeeds without a write.
    if (!removed) return true
    val committed = prefs.edit().putString(KEY_QUEUE, remaining.toString()).commit()
    if (!committed) prefs.edit().putString(KEY_QUEUE, previousQueue).commit()
    committed
  }

  /** Reads and acknowledges all queued rows; returns none if the acknowledgement fails. */
  fun consume(ctx: Context): List<Map<String, Any?>> = synchronized(lock) {
    // Monitors are reentrant, so peek and acknowledge can take the same lock again here. A failed
    // acknowledge leaves the rows queued for a later call.
    val entries = peek(ctx)
    return if (acknowledge(ctx, entries.map { it["id"] as String })) {
      entries
    } else {
      emptyList()
    }
  }

  /**
   * A null, empty or unparsable value reads as an empty array, and the next write overwrites it.
   */
  private fun readArray(raw: String?): JSONArray = try {
    if (raw.isNullOrEmpty()) JSONArray() else JSONArray(raw)
  } catch (_: Throwable) {
    JSONArray()
  }

  /**
   * Keeps the last max elements. For example, a length of 53 with max 50 copies indexes 3 to 52.
   */
  private fun tail(array: JSONArray, max: Int): JSONArray {
    if (array.length() <= max) return array
    val out = JSONArray()
    for (i in (array.length() - max) until array.length()) out.put(array.opt(i))
    return out
  }

  private fun sha256(text: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
    // The 32 digest bytes become 64 lowercase hex characters.
    return digest.joinToString("") { "%02x".format(it) }
  }
}
