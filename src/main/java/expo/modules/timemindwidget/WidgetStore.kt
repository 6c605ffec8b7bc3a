/*
 * Keeps the widget's persisted state in one private SharedPreferences file. The host app pushes
 * the owner and snapshot JSON in through setOwner and updateSnapshot. Widget taps queue commands
 * and patch the stored snapshot at once. The host drains the queue with readCommands and then
 * acknowledgeCommands. Every stored snapshot, anniversary payload, UI state and command carries an
 * ownerId, and data only counts when that ownerId matches the persisted owner. read() builds the
 * WidgetState the widgets render by laying still-queued commands over the snapshot in memory. All
 * public entry points take one lock and write through commit().
 */
package expo.modules.timemindwidget

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

internal object WidgetStore {
  private const val PREFS = "welvovel_widget_store_v1"
  private const val KEY_SNAPSHOT = "snapshot"
  private const val KEY_ANNIVERSARIES = "anniversaries"
  private const val KEY_COMMANDS = "commands"
  private const val KEY_LABELS = "labels"
  private const val KEY_CALENDAR_LABELS = "calendarLabels"
  private const val KEY_ANNIVERSARY_LABELS = "anniversaryLabels"
  private const val KEY_LIFE_CLOCK_LABELS = "lifeClockLabels"
  private const val KEY_WORK_COUNTDOWN_LABELS = "workCountdownLabels"
  private const val KEY_LOCALE = "locale"
  private const val KEY_GOAL_LABELS = "goalLabels"
  private const val KEY_PARCEL_LABELS = "parcelLabels"
  private const val KEY_COUPLE_LABELS = "coupleLabels"
  private const val KEY_SPACE_LABELS = "spaceLabels"
  private const val KEY_UI_STATE = "widgetUIState_v1"
  private const val KEY_OWNER = "ownerId"
  /**
   * Cap on queued commands across all owners. Every enqueue path returns false once the queue
   * holds this many, so a host that never drains cannot grow the stored array without bound.
   */
  private const val MAX_COMMANDS = 1000
  /**
   * Guards every read-modify-write of the preferences file. Each public method loads JSON, changes
   * it and writes it back, so two interleaved calls would otherwise lose one another's changes.
   * Private helpers such as mutateUiState assume the caller already holds it.
   */
  private val lock = Any()

  /**
   * Going through applicationContext means any caller's context, whether an activity, receiver or
   * service, resolves to the same file.
   */
  private fun prefs(context: Context) =
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * A missing key and stored text that fails to parse both come back as an empty JSONObject.
   * Callers never see a parse failure; they just find no ownerId and treat the data as absent.
   */
  private fun json(prefs: SharedPreferences, key: String): JSONObject =
    prefs.getString(key, null)?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() } ?: JSONObject()

  /**
   * Same fallback for the command queue: absent or unparseable text gives an empty array.
   */
  private fun commands(prefs: SharedPreferences): JSONArray =
    prefs.getString(KEY_COMMANDS, null)?.let { raw -> runCatching { JSONArray(raw) }.getOrNull() }
      ?: JSONArray()

  /** `JSONArray` isn't `Iterable`, so callers turn it into a plain list of its object
   *  elements with this helper. */
  private fun objects(array: JSONArray): List<JSONObject> =
    (0 until array.length()).mapNotNull { array.optJSONObject(it) }

  /**
   * A missing key and an explicit JSON null both read as the empty string, so callers can test
   * isEmpty() for both.
   */
  private fun str(obj: JSONObject, key: String): String =
    if (obj.isNull(key)) "" else obj.optString(key, "")

  /**
   * Persist the active owner. An owner change drops the previous owner's snapshot,
   * anniversaries and UI state.
   */
  fun setOwner(context: Context, owner: String): Boolean = synchronized(lock) {
    val prefs = prefs(context)
    // A first call, with no owner stored yet, also counts as a change, because null never equals
    // the given owner.
    val changed = prefs.getString(KEY_OWNER, null) != owner
    val editor = prefs.edit().putString(KEY_OWNER, owner)
    // Queued commands are left in place on an owner change. Each one keeps its own ownerId, and
    // the readers filter on the persisted owner.
    if (changed) editor.remove(KEY_SNAPSHOT).remove(KEY_ANNIVERSARIES).remove(KEY_UI_STATE)
    editor.commit()
    // The result reports whether the owner changed, not whether commit() succeeded.
    return changed
  }

  /** Returns whether the snapshot was accepted for the persisted owner. */
  fun updateSnapshot(context: Context, snapshot: JSONObject): Boolean = synchronized(lock) {
    val prefs = prefs(context)
    // The snapshot's own ownerId decides acceptance below. A missing or null ownerId reads as
    // empty, and an empty owner is always rejected.
    val owner = str(snapshot, "ownerId")
    // Labels are stored under their own keys and stripped off the persisted snapshot (below).
    val labels = snapshot.optJSONObject("labels")
    val calendarLabels = snapshot.optJSONObject("calendarLabels")
    val anniversaryLabels = snapshot.optJSONObject("anniversaryLabels")
    val lifeClockLabels = snapshot.optJSONObject("lifeClockLabels")
    val workCountdownLabels = snapshot.optJSONObject("workCountdownLabels")
    val locale = str(snapshot, "locale")
    // Label and locale writes go onto this editor before the owner check. They are therefore saved
    // even when the snapshot itself is rejected, and they are not scoped to any owner.
    val editor = prefs.edit()
    labels?.let { editor.putString(KEY_LABELS, it.toString()) }
    calendarLabels?.let { editor.putString(KEY_CALENDAR_LABELS, it.toString()) }
    anniversaryLabels?.let { editor.putString(KEY_ANNIVERSARY_LABELS, it.toString()) }
    lifeClockLabels?.let { editor.putString(KEY_LIFE_CLOCK_LABELS, it.toString()) }
    workCountdownLabels?.let { editor.putString(KEY_WORK_COUNTDOWN_LABELS, it.toString()) }
    // An empty locale keeps whatever locale was stored before, rather than clearing it.
    if (locale.isNotEmpty()) editor.putString(KEY_LOCALE, locale)
    snapshot.optJSONObject("goalLabels")?.let { editor.putString(KEY_GOAL_LABELS, it.toString()) }
    snapshot.optJSONObject("parcelLabels")?.let { editor.putString(KEY_PARCEL_LABELS, it.toString()) }
    snapshot.optJSONObject("coupleLabels")?.let { editor.putString(KEY_COUPLE_LABELS, it.toString()) }
    snapshot.optJSONObject("spaceLabels")?.let { editor.putString(KEY_SPACE_LABELS, it.toString()) }
    // Accept only a snapshot whose owner is the owner persisted now.
    val currentOwner = prefs.getString(KEY_OWNER, "").orEmpty()
    // An empty stored owner never matches, because the snapshot owner must be non-empty. Before
    // setOwner has run, no snapshot is accepted.
    val accepted = owner.isNotEmpty() && currentOwner == owner
    if (accepted) {
      // Round-tripping through toString gives a separate copy, so the removals and carry-overs
      // below never touch the caller's object.
      val persisted = JSONObject(snapshot.toString()).apply {
        remove("labels")
        remove("calendarLabels")
        remove("lifeClockLabels")
        remove("workCountdownLabels")
        remove("locale")
        remove("anniversaries")
        remove("anniversaryAccess")
        remove("anniversaryLabels")
        remove("goalLabels")
        remove("parcelLabels")
        remove("coupleLabels")
        remove("spaceLabels")
      }
      // Each carry-over only copies from this previous snapshot when its ownerId equals the new
      // owner.
      val previous = json(prefs, KEY_SNAPSHOT)
      carryOverLifeClock(previous, persisted, owner)
      carryOverCouple(previous, persisted, owner)
      carryOverSpaces(previous, persisted, owner)
      carryOverXiaoShiOutfit(previous, persisted, owner)
      carryOverXiaoShiLive(previous, persisted, owner)
      carryOverAssistantIdentity(previous, persisted, owner)
      carryOverMood(previous, persisted, owner)
      editor.putString(KEY_SNAPSHOT, persisted.toString())
      // Anniversaries are stored under their own owner-scoped key, and only when the
      // snapshot names an access level; only "pro" access keeps the items.
      JSONObject().put("ownerId", owner).put("access", str(snapshot, "anniversaryAccess"))
        .takeIf { it.optString("access").isNotEmpty() }
        ?.let {
          // For example, access "pro" with three anniversaries stores all three items. Any other
          // non-empty access stores the owner and access with an empty items array. When access is
          // empty, nothing is written and the earlier anniversary payload stays.
          editor.putString(
            KEY_ANNIVERSARIES,
            it.put("items", if (it.optString("access") == "pro") snapshot.optJSONArray("anniversaries") ?: JSONArray() else JSONArray()).toString(),
          )
        }
    }
    // The commit runs even for a rejected snapshot, so the label and locale writes above still
    // persist.
    editor.commit()
    // False means the snapshot was dropped because its owner was empty or was not the persisted
    // owner.
    return accepted
  }

  /**
   * Preserve the previous Life Clock access and configuration of the same owner when a
   * snapshot omits both keys.
   */
  internal fun carryOverLifeClock(previous: JSONObject, next: JSONObject, owner: String) {
    // If either key is present, even as JSON null, the snapshot speaks for Life Clock, and neither
    // key is carried.
    if (owner.isEmpty() || next.has("lifeClockAccess") || next.has("lifeClock")) return
    // State belonging to a different owner is never carried into this owner's snapshot.
    if (str(previous, "ownerId") != owner) return
    str(previous, "lifeClockAccess").takeIf { it.isNotEmpty() }
      ?.let { next.put("lifeClockAccess", it) }
    // The copy goes through the object's text, so the new snapshot does not share a mutable object
    // with the previous one.
    previous.optJSONObject("lifeClock")
      ?.let { next.put("lifeClock", JSONObject(it.toString())) }
  }

  /**
   * Carry the couple block forward when a snapshot rewrite omits it. An absent key is the
   * carry signal; an explicit `"couple": null` clears it.
   */
  internal fun carryOverCouple(previous: JSONObject, next: JSONObject, owner: String) {
    if (owner.isEmpty() || next.has("couple")) return
    if (str(previous, "ownerId") != owner) return
    previous.optJSONObject("couple")
      ?.let { next.put("couple", JSONObject(it.toString())) }
  }

  /**
   * Carries the previous spaces array forward for the same owner when the new snapshot has no
   * spaces key. As with couple, an explicit null is a present key and clears it.
   */
  internal fun carryOverSpaces(previous: JSONObject, next: JSONObject, owner: String) {
    if (owner.isEmpty() || next.has("spaces")) return
    if (str(previous, "ownerId") != owner) return
    // The array is copied through its text, so later chore marks on one snapshot do not reach the
    // other.
    previous.optJSONArray("spaces")
      ?.let { next.put("spaces", JSONArray(it.toString())) }
  }

  /** Same carry discipline for the worn-outfit marker: an absent key is the carry signal. */
  internal fun carryOverXiaoShiOutfit(previous: JSONObject, next: JSONObject, owner: String) {
    if (owner.isEmpty() || next.has("xiaoshiOutfit")) return
    if (str(previous, "ownerId") != owner) return
    previous.optJSONObject("xiaoshiOutfit")
      ?.let { next.put("xiaoshiOutfit", JSONObject(it.toString())) }
  }

  /** Absent → carry; an explicit `"xiaoshiLive": null` clears. */
  internal fun carryOverXiaoShiLive(previous: JSONObject, next: JSONObject, owner: String) {
    if (owner.isEmpty() || next.has("xiaoshiLive")) return
    if (str(previous, "ownerId") != owner) return
    previous.optJSONObject("xiaoshiLive")
      ?.let { next.put("xiaoshiLive", JSONObject(it.toString())) }
  }

  /** Same discipline: an absent key is the carry signal; an explicit null clears. */
  internal fun carryOverAssistantIdentity(previous: JSONObject, next: JSONObject, owner: String) {
    if (owner.isEmpty() || next.has("assistantIdentity")) return
    if (str(previous, "ownerId") != owner) return
    previous.optJSONObject("assistantIdentity")
      ?.let { next.put("assistantIdentity", JSONObject(it.toString())) }
  }

  /** Same carry discipline: an absent key is the carry signal; an explicit null clears. */
  internal fun carryOverMood(previous: JSONObject, next: JSONObject, owner: String) {
    if (owner.isEmpty() || next.has("mood")) return
    if (str(previous, "ownerId") != owner) return
    previous.optJSONObject("mood")
      ?.let { next.put("mood", JSONObject(it.toString())) }
  }

  /**
   * Returns the persisted owner's queued commands, or an empty list when the given owner is not
   * the persisted one. Nothing is removed here; commands stay queued until acknowledgeCommands
   * names their ids.
   */
  fun readCommands(context: Context, owner: String): List<JSONObject> = synchronized(lock) {
    val prefs = prefs(context)
    if (prefs.getString(KEY_OWNER, "").orEmpty() != owner) return emptyList()
    objects(commands(prefs)).filter { str(it, "ownerId") == owner }
  }

  fun acknowledgeCommands(context: Context, owner: String, ids: Collection<String>) {
    synchronized(lock) {
      val prefs = prefs(context)
      if (prefs.getString(KEY_OWNER, "").orEmpty() != owner) return
      // Unknown ids, and ids that belong to another owner, are ignored. Duplicate ids collapse in
      // the set.
      val acknowledged = ids.toSet()
      val all = objects(commands(prefs))
      val processed = all.filter { str(it, "ownerId") == owner && acknowledged.contains(str(it, "id")) }
      // The ids of acknowledged "complete" commands are gathered so markCompleted can apply them
      // in one pass.
      val completedIds = processed.filter { str(it, "action") == "complete" }.map { str(it, "taskId") }.toSet()
      // The acknowledged effects are folded into the stored snapshot, so the completion, snooze,
      // mood, goal step or chore stays visible after its command leaves the queue.
      val snapshot = json(prefs, KEY_SNAPSHOT)
      // Only acknowledged commands are folded into the snapshot and removed; commands
      // written in the meantime stay queued for the next pass.
      markCompleted(snapshot, completedIds)
      markSnoozed(snapshot, processed)
      markMoods(snapshot, processed)
      markGoalSteps(snapshot, processed)
      markSpaceChores(snapshot, processed)
      val kept = JSONArray()
      // processed holds the very objects taken from all, so this filter drops exactly the
      // acknowledged commands and keeps everything else in its original order.
      all.filterNot { processed.contains(it) }.forEach { kept.put(it) }
      prefs.edit()
        .putString(KEY_SNAPSHOT, snapshot.toString())
        .putString(KEY_COMMANDS, kept.toString())
        .commit()
    }
  }

  /**
   * Removes the given owner's queued commands whatever the persisted owner is. If that owner is
   * the persisted one, it also drops their snapshot, anniversaries and UI state and blanks the
   * owner.
   */
  fun purgeOwner(context: Context, owner: String): Boolean = synchronized(lock) {
    val prefs = prefs(context)
    val kept = JSONArray()
    objects(commands(prefs)).filter { str(it, "ownerId") != owner }.forEach { kept.put(it) }
    val editor = prefs.edit().putString(KEY_COMMANDS, kept.toString())
    // Once the owner is set to the empty string, every enqueue and read path treats the store as
    // ownerless until setOwner runs again.
    if (prefs.getString(KEY_OWNER, "").orEmpty() == owner) {
      editor.remove(KEY_SNAPSHOT).remove(KEY_ANNIVERSARIES).remove(KEY_UI_STATE).putString(KEY_OWNER, "")
    }
    // Returns the commit result, so false means the purge did not reach disk.
    return editor.commit()
  }

  /**
   * Queues a task completion for the persisted owner and marks it done in the stored snapshot at
   * once. It returns false when the owner does not match, when the task id is empty, when the
   * queue is full, or when the commit fails.
   */
  fun enqueueComplete(context: Context, taskId: String, expectedOwner: String): Boolean = synchronized(lock) {
    val prefs = prefs(context)
    val owner = prefs.getString(KEY_OWNER, "").orEmpty()
    // A mismatch between expectedOwner and the persisted owner means the widget was rendered for
    // someone else, so the tap is dropped.
    if (owner.isEmpty() || owner != expectedOwner || taskId.isEmpty()) return false
    val array = commands(prefs)
    val existing = objects(array)
    // An already queued completion is not queued twice; the snapshot is still marked.
    val alreadyQueued = existing.any { str(it, "ownerId") == owner && str(it, "taskId") == taskId && str(it, "action") == "complete" }
    if (!alreadyQueued) {
      // The queue cap is only checked when a new command must be added. Re-tapping an already
      // queued completion still succeeds with a full queue.
      if (existing.size >= MAX_COMMANDS) return false
      // The command id is a random UUID in upper case. acknowledgeCommands later matches it
      // exactly as a string.
      val command = JSONObject()
        .put("id", UUID.randomUUID().toString().uppercase(Locale.US))
        .put("ownerId", owner)
        .put("taskId", taskId)
        .put("action", "complete")
        .put("createdAt", isoNow())
      array.put(command)
    }
    // The snapshot is patched now rather than only on acknowledgement, so the widget shows the
    // task as done before the host has drained the queue.
    val snapshot = json(prefs, KEY_SNAPSHOT)
    markCompleted(snapshot, setOf(taskId))
    val editor = prefs.edit().putString(KEY_COMMANDS, array.toString()).putString(KEY_SNAPSHOT, snapshot.toString())
    // The interaction stamp rides the same editor, so the command, the snapshot and the UI state
    // are written in one commit.
    stampInteraction(prefs, editor, owner, System.currentTimeMillis())
    // Reminders are only cancelled after the commit succeeds, so a failed write leaves them in
    // place.
    val ok = editor.commit()
    // Cancel the task's pending reminders once the completion is stored.
    if (ok) cancelCompletedWidgetTaskReminders(context, owner, taskId)
    return ok
  }

  /** Counts a poke on XiaoShi for today. */
  fun pokeXiaoShi(
    context: Context,
    expectedOwner: String,
    nowMs: Long = System.currentTimeMillis(),
  ): Boolean = synchronized(lock) {
    // The count restarts at zero on a new day, because loadUiStateJson drops the daily counters. A
    // missing count reads as 0, so 2 becomes 3 and an absent count becomes 1.
    mutateUiState(context, expectedOwner, nowMs) { it.put("pokeCount", it.optInt("pokeCount", 0) + 1) }
  }

  /** Counts a cookie fed to XiaoShi for today. */
  fun feedCookie(
    context: Context,
    expectedOwner: String,
    nowMs: Long = System.currentTimeMillis(),
  ): Boolean = synchronized(lock) {
    // Counted per day in the same way as pokes. The count is reset when loadUiStateJson sees a new
    // day key.
    mutateUiState(context, expectedOwner, nowMs) { it.put("cookieFeedCount", it.optInt("cookieFeedCount", 0) + 1) }
  }

  /** Flips the owner's hide-pay flag. */
  fun toggleHidePay(
    context: Context,
    expectedOwner: String,
    nowMs: Long = System.currentTimeMillis(),
  ): Boolean = synchronized(lock) {
    mutateUiState(context, expectedOwner, nowMs) {
      // hidePay is not a daily counter, so the toggled value survives the day rollover in
      // loadUiStateJson. An absent flag reads false, so the first toggle sets true.
      it.put("hidePay", !it.optBoolean("hidePay", false))
    }
  }

  fun enqueueSnooze(
    context: Context,
    taskId: String,
    minutes: Int,
    expectedOwner: String,
    nowMs: Long = System.currentTimeMillis(),
  ): Boolean = synchronized(lock) {
    val prefs = prefs(context)
    val owner = prefs.getString(KEY_OWNER, "").orEmpty()
    if (owner.isEmpty() || owner != expectedOwner || taskId.isEmpty()) return false
    val array = commands(prefs)
    // Unlike enqueueComplete, a snooze is never deduplicated. Each tap adds a command, and the cap
    // applies every time.
    if (array.length() >= MAX_COMMANDS) return false
    // The requested minutes are clamped to 1..240, so 0 becomes 1 and 500 becomes 240. markSnoozed
    // clamps the same way when it replays the command.
    val clampedMinutes = minutes.coerceIn(1, 240)
    val deltaMs = clampedMinutes * 60_000L
    // The new deadline counts from the task's deadline (or scheduled date) when that is
    // still ahead, otherwise from the tap time.
    val snapshot = json(prefs, KEY_SNAPSHOT)
    // The task is looked up in the stored snapshot, which already reflects earlier snoozes written
    // by this method.
    val task = objects(snapshot.optJSONArray("tasks") ?: JSONArray()).firstOrNull { str(it, "id") == taskId }
    // The deadline wins over the scheduled date. A task not in the snapshot, or with neither date
    // parsable, has no recorded deadline.
    val recordedDeadline = task?.let { parseIsoDate(str(it, "deadline")) ?: parseIsoDate(str(it, "scheduledDate")) }
    // For example, a deadline at 10:00 tapped at 9:00 with 30 minutes gives 10:30. A deadline at
    // 8:00 tapped at 9:00 counts from the tap and also gives 9:30.
    val deadlineMs = maxOf(recordedDeadline ?: nowMs, nowMs) + deltaMs
    val command = JSONObject()
      .put("id", UUID.randomUUID().toString().uppercase(Locale.US))
      .put("ownerId", owner)
      .put("taskId", taskId)
      .put("action", "snooze")
      .put("minutes", clampedMinutes)
      .put("deadline", isoAt(deadlineMs))
      .put("createdAt", isoAt(nowMs))
    array.put(command)
    // Reflect the snooze in the snapshot right away.
    markSnoozed(snapshot, listOf(command))
    val editor = prefs.edit().putString(KEY_COMMANDS, array.toString()).putString(KEY_SNAPSHOT, snapshot.toString())
    stampInteraction(prefs, editor, owner, nowMs)
    return editor.commit()
  }

  /** Logs a mood for a day from a widget face. */
  fun enqueueLogMood(
    context: Context,
    day: String,
    mood: String,
    expectedOwner: String,
    nowMs: Long = System.currentTimeMillis(),
  ): Boolean = synchronized(lock) {
    val prefs = prefs(context)
    val owner = prefs.getString(KEY_OWNER, "").orEmpty()
    if (owner.isEmpty() || owner != expectedOwner) return false
    // Only a day key that WidgetCalendar.parseDayKey accepts and a mood listed in
    // CoupleWidgetRules.MOODS are queued; anything else returns false without writing.
    if (WidgetCalendar.parseDayKey(day) == null || mood !in CoupleWidgetRules.MOODS) return false
    val array = commands(prefs)
    if (array.length() >= MAX_COMMANDS) return false
    val command = JSONObject()
      .put("id", UUID.randomUUID().toString().uppercase(Locale.US))
      .put("ownerId", owner)
      .put("taskId", "mood:$day")
      .put("action", "mood")
      .put("day", day)
      .put("mood", mood)
      .put("createdAt", isoAt(nowMs))
    array.put(command)
    val snapshot = json(prefs, KEY_SNAPSHOT)
    // markMoods only changes a snapshot that already has a mood object. Without one, the command
    // is still queued but nothing shows until the host sends mood data.
    markMoods(snapshot, listOf(command))
    val editor = prefs.edit().putString(KEY_COMMANDS, array.toString()).putString(KEY_SNAPSHOT, snapshot.toString())
    stampInteraction(prefs, editor, owner, nowMs)
    return editor.commit()
  }

  /** Completes a goal's next step from its widget face. */
  fun enqueueCompleteGoalStep(
    context: Context,
    goalId: String,
    stepId: String,
    expectedOwner: String,
    nowMs: Long = System.currentTimeMillis(),
  ): Boolean = synchronized(lock) {
    val prefs = prefs(context)
    val owner = prefs.getString(KEY_OWNER, "").orEmpty()
    if (owner.isEmpty() || owner != expectedOwner || goalId.isEmpty() || stepId.isEmpty()) return false
    val array = commands(prefs)
    // Repeated taps queue repeated commands. markGoalSteps applies a step only while it is still
    // the goal's nextStepId, so the second one changes nothing.
    if (array.length() >= MAX_COMMANDS) return false
    // The goal id goes in `taskId`, the step id rides `itemId`.
    val command = JSONObject()
      .put("id", UUID.randomUUID().toString().uppercase(Locale.US))
      .put("ownerId", owner)
      .put("taskId", goalId)
      .put("action", "completeGoalStep")
      .put("itemId", stepId)
      .put("createdAt", isoAt(nowMs))
    array.put(command)
    val snapshot = json(prefs, KEY_SNAPSHOT)
    // The goal's next step is cleared immediately, which is also what makes a second tap on the
    // same face a no-op in the snapshot.
    markGoalSteps(snapshot, listOf(command))
    val editor = prefs.edit().putString(KEY_COMMANDS, array.toString()).putString(KEY_SNAPSHOT, snapshot.toString())
    stampInteraction(prefs, editor, owner, nowMs)
    return editor.commit()
  }

  /** Completes a household chore for a day from its widget face. */
  fun enqueueCompleteSpaceChore(
    context: Context,
    spaceId: String,
    choreId: String,
    period: String,
    day: String,
    expectedOwner: String,
    nowMs: Long = System.currentTimeMillis(),
  ): Boolean = synchronized(lock) {
    val prefs = prefs(context)
    val owner = prefs.getString(KEY_OWNER, "").orEmpty()
    // The day is not required here. A command with an empty day is still queued, but
    // markSpaceChores skips it, so the snapshot shows no change for it.
    if (owner.isEmpty() || owner != expectedOwner || spaceId.isEmpty() || choreId.isEmpty() || period.isEmpty()) return false
    val array = commands(prefs)
    if (array.length() >= MAX_COMMANDS) return false
    // `taskId` is an opaque marker; space/chore/period/day ride their own fields.
    val command = JSONObject()
      .put("id", UUID.randomUUID().toString().uppercase(Locale.US))
      .put("ownerId", owner)
      .put("taskId", "space:$spaceId:$choreId")
      .put("action", "completeSpaceChore")
      .put("spaceId", spaceId)
      .put("choreId", choreId)
      .put("period", period)
      .put("day", day)
      .put("createdAt", isoAt(nowMs))
    array.put(command)
    val snapshot = json(prefs, KEY_SNAPSHOT)
    // Marks the chore done in the stored spaces array, matched by space id, day and chore id.
    markSpaceChores(snapshot, listOf(command))
    val editor = prefs.edit().putString(KEY_COMMANDS, array.toString()).putString(KEY_SNAPSHOT, snapshot.toString())
    stampInteraction(prefs, editor, owner, nowMs)
    return editor.commit()
  }

  /** Queues a "miss you" from the couple widget and counts it in today's UI state. */
  fun enqueueCoupleMissYou(
    context: Context,
    expectedOwner: String,
    nowMs: Long = System.currentTimeMillis(),
  ): Boolean = synchronized(lock) {
    val prefs = prefs(context)
    val owner = prefs.getString(KEY_OWNER, "").orEmpty()
    // No snapshot change is needed; the counter lives in the UI state, and the command carries no
    // target beyond its fixed marker.
    if (owner.isEmpty() || owner != expectedOwner) return false
    val array = commands(prefs)
    if (array.length() >= MAX_COMMANDS) return false
    val command = JSONObject()
      .put("id", UUID.randomUUID().toString().uppercase(Locale.US))
      .put("ownerId", owner)
      .put("taskId", "couple:miss_you")
      .put("action", "coupleMissYou")
      .put("createdAt", isoAt(nowMs))
    array.put(command)
    // The miss-you counter and the interaction stamp are written with the command.
    val state = loadUiStateJson(prefs, owner, nowMs)
    // The counter is daily. On a new day, loadUiStateJson has already dropped the old count, so
    // optInt's default of 0 makes it 1.
    state.put("missYouCount", state.optInt("missYouCount") + 1)
    state.put("lastInteractionEpoch", nowMs / 1000L)
    return prefs.edit().putString(KEY_COMMANDS, array.toString()).putString(KEY_UI_STATE, state.toString()).commit()
  }

  /** Callers hold [lock]. */
  private fun mutateUiState(
    context: Context,
    expectedOwner: String,
    nowMs: Long,
    mutate: (JSONObject) -> Unit,
  ): Boolean {
    val prefs = prefs(context)
    val owner = prefs.getString(KEY_OWNER, "").orEmpty()
    // The same owner gate as the enqueue paths: a stale widget rendered for another owner cannot
    // change this owner's UI state.
    if (owner.isEmpty() || owner != expectedOwner) return false
    val state = loadUiStateJson(prefs, owner, nowMs)
    mutate(state)
    // The interaction time is kept in whole seconds, so 1,700,000,123 ms is stored as 1,700,000.
    state.put("lastInteractionEpoch", nowMs / 1000L)
    return prefs.edit().putString(KEY_UI_STATE, state.toString()).commit()
  }

  /** Adds the interaction stamp to the UI-state write riding the same editor. */
  private fun stampInteraction(prefs: SharedPreferences, editor: SharedPreferences.Editor, owner: String, nowMs: Long) {
    // With no owner there is no UI state to bind the stamp to, so the editor is left untouched.
    if (owner.isEmpty()) return
    val state = loadUiStateJson(prefs, owner, nowMs)
    state.put("lastInteractionEpoch", nowMs / 1000L)
    // This method does not commit. The caller's single commit writes this UI state together with
    // its command and snapshot.
    editor.putString(KEY_UI_STATE, state.toString())
  }

  /** Loads the owner-bound UI state for `nowMs`, resetting the daily counters on a new day
   *  while keeping `hidePay`/`lastInteractionEpoch`. Another owner's state starts fresh. */
  internal fun loadUiStateJson(prefs: SharedPreferences, owner: String, nowMs: Long): JSONObject {
    // The day key comes from WidgetCalendar.dateKey at nowMs, so tests can pass a fixed time.
    val currentDay = WidgetCalendar.dateKey(nowMs)
    val state = json(prefs, KEY_UI_STATE)
    // A state saved for another owner, or an empty owner, is replaced by a fresh object. That
    // fresh object also lacks hidePay and the last interaction time.
    if (owner.isEmpty() || str(state, "ownerId") != owner) {
      return JSONObject().put("ownerId", owner).put("dayKey", currentDay)
    }
    // On the first call of a new day, the day key moves forward and the poke, cookie and miss-you
    // counts are dropped. Callers then read them as 0.
    if (str(state, "dayKey") != currentDay) {
      state.put("dayKey", currentDay)
      state.remove("pokeCount")
      state.remove("cookieFeedCount")
      state.remove("missYouCount")
    }
    return state
  }

  private fun readUiState(prefs: SharedPreferences, owner: String, nowMs: Long): WidgetUIStateData {
    if (owner.isEmpty()) return WidgetUIStateData()
    val state = loadUiStateJson(prefs, owner, nowMs)
    // Counts and the epoch are floored at 0, so a negative stored value shows as 0 instead of
    // reaching the widget.
    return WidgetUIStateData(
      pokeCount = state.optInt("pokeCount").coerceAtLeast(0),
      cookieFeedCount = state.optInt("cookieFeedCount").coerceAtLeast(0),
      lastInteractionEpoch = state.optLong("lastInteractionEpoch").coerceAtLeast(0),
      hidePay = state.optBoolean("hidePay"),
      missYouCount = state.optInt("missYouCount").coerceAtLeast(0),
    )
  }

  fun read(context: Context): WidgetState = synchronized(lock) {
    val prefs = prefs(context)
    val owner = prefs.getString(KEY_OWNER, "").orEmpty()
    val snapshot = json(prefs, KEY_SNAPSHOT)
    // Snapshot data only counts when it belongs to the persisted owner.
    val activeSnapshot = owner.isNotEmpty() && str(snapshot, "ownerId") == owner
    // Commands are read even when the snapshot is inactive, but every snapshot overlay below is
    // gated on activeSnapshot.
    val allCommands = if (owner.isEmpty()) emptyList() else objects(commands(prefs)).filter { str(it, "ownerId") == owner }
    // Commands not yet drained by JS are layered on top of the snapshot.
    if (activeSnapshot && allCommands.isNotEmpty()) {
      markSnoozed(snapshot, allCommands)
      markMoods(snapshot, allCommands)
      markGoalSteps(snapshot, allCommands)
      markSpaceChores(snapshot, allCommands)
    }
    val completedCommands = allCommands.filter { str(it, "action") == "complete" }
    val completed = completedCommands.map { str(it, "taskId") }.toSet()
    // Re-marking is harmless: a snooze that is already applied has a zero pullback and is skipped,
    // and a completion flag that is already set stays true.
    if (activeSnapshot && completed.isNotEmpty()) markCompleted(snapshot, completed)
    // Overlay pending completions onto tasks and calendar entries.
    val tasks = if (!activeSnapshot) emptyList() else objects(snapshot.optJSONArray("tasks") ?: JSONArray())
      .mapNotNull { WidgetTask.from(it) }.map { task ->
        if (completed.contains(task.id)) task.copy(isCompleted = true) else task
      }
    // Streak days are only gathered when there is a pending completion to resolve them for, and
    // only for tasks that carry a streakDay.
    val streakDays = if (completedCommands.isEmpty()) emptyMap() else tasks.mapNotNull { task ->
      task.streakDay?.let { task.id to it }
    }.toMap()
    // null means the snapshot sent no calendar, as opposed to an empty list. distinctBy keeps the
    // first day for each dateKey.
    val calendarDays = if (!activeSnapshot) null
      else snapshot.optJSONArray("calendarDays")
      ?.let { days -> objects(days).mapNotNull { WidgetCalendarDay.from(it) } }
      ?.distinctBy { it.dateKey }
      ?.map { day -> day.copy(entries = day.entries.map { if (completed.contains(it.taskId)) it.copy(isCompleted = true) else it }) }
    // Each pending completion credits the streak day resolved from its task's streak day.
    val completionDays = if (!activeSnapshot) emptySet() else completedCommands.mapNotNull { command ->
      val taskId = str(command, "taskId")
      XiaoShiStreakDisplay.completionDay(taskId, str(command, "createdAt"), streakDays[taskId])
    }.toSet()
    // Labels are read without an owner check. They come from the last snapshot that carried them,
    // whoever owned it.
    val labels = WidgetLabels(prefs.getString(KEY_LABELS, null)?.let { runCatching { JSONObject(it) }.getOrNull() })
    // A blank stored tag falls back to the device default locale.
    val locale = prefs.getString(KEY_LOCALE, null)?.takeIf { it.isNotBlank() }
      ?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault()
    // A missing or out-of-range first weekday becomes 1. For example, 7 or -1 becomes 1, while 0
    // through 6 pass through.
    val weekStart = snapshot.optInt("calendarFirstWeekday", 1).takeIf { it in 0..6 } ?: 1
    val calendarLabels = WidgetCalendarLabels(
      prefs.getString(KEY_CALENDAR_LABELS, null)?.let { runCatching { JSONObject(it) }.getOrNull() },
    )
    // The anniversary payload only counts when its own ownerId matches the persisted owner.
    // Otherwise both the access and the items come out empty.
    val anniversaryPayload = json(prefs, KEY_ANNIVERSARIES)
      .takeIf { owner.isNotEmpty() && str(it, "ownerId") == owner }
    val entitlementAccess = anniversaryPayload?.let { str(it, "access") }?.takeIf(String::isNotEmpty)
    val anniversaries = anniversaryPayload?.optJSONArray("items")?.let { items ->
      objects(items)
        .mapNotNull { WidgetAnniversary.from(it) }
        .distinctBy { it.id }
    }.orEmpty()
    val anniversaryLabels = AnniversaryLabels(
      prefs.getString(KEY_ANNIVERSARY_LABELS, null)?.let { runCatching { JSONObject(it) }.getOrNull() },
    )
    // The Life Clock settings and access may come from a carry-over in updateSnapshot when the
    // latest snapshot omitted them.
    val lifeClockSettings = if (!activeSnapshot) null else LifeClockSettings.from(snapshot.optJSONObject("lifeClock"))
    val lifeClockAccess = if (activeSnapshot) str(snapshot, "lifeClockAccess").takeIf { it.isNotEmpty() } else null
    val lifeClockLabels = LifeClockLabels(
      prefs.getString(KEY_LIFE_CLOCK_LABELS, null)?.let { runCatching { JSONObject(it) }.getOrNull() },
    )
    val workCountdownSettings = if (!activeSnapshot) null else WorkCountdownSettings.from(snapshot.optJSONObject("workCountdown"))
    val workCountdownLabels = WorkCountdownLabels(
      prefs.getString(KEY_WORK_COUNTDOWN_LABELS, null)?.let { runCatching { JSONObject(it) }.getOrNull() },
    )
    // null means the snapshot has no goals array. An array whose entries all fail to parse gives
    // an empty list instead.
    val goals = if (!activeSnapshot || snapshot.optJSONArray("goals") == null) null
      else objects(snapshot.optJSONArray("goals")!!).mapNotNull { WidgetGoal.from(it) }.distinctBy { it.id }
    val goalLabels = GoalLabels(
      prefs.getString(KEY_GOAL_LABELS, null)?.let { runCatching { JSONObject(it) }.getOrNull() },
    )
    val parcels = if (!activeSnapshot || snapshot.optJSONArray("parcels") == null) null
      else objects(snapshot.optJSONArray("parcels")!!).mapNotNull { WidgetParcel.from(it) }.distinctBy { it.id }
    val parcelLabels = ParcelLabels(
      prefs.getString(KEY_PARCEL_LABELS, null)?.let { runCatching { JSONObject(it) }.getOrNull() },
    )
    val couple = if (!activeSnapshot) null
      else WidgetCouple.from(snapshot.optJSONObject("couple"))
    val coupleLabels = CoupleLabels(
      prefs.getString(KEY_COUPLE_LABELS, null)?.let { runCatching { JSONObject(it) }.getOrNull() },
    )
    // At most three distinct spaces reach the widget, in snapshot order after duplicates by id are
    // removed.
    val spaces = if (!activeSnapshot || snapshot.optJSONArray("spaces") == null) null
      else objects(snapshot.optJSONArray("spaces")!!).mapNotNull { WidgetSpace.from(it) }.distinctBy { it.id }.take(3)
    val spaceLabels = SpaceLabels(
      prefs.getString(KEY_SPACE_LABELS, null)?.let { runCatching { JSONObject(it) }.getOrNull() },
    )
    val categoryColors = if (!activeSnapshot) emptyMap() else WidgetCategoryColors.parse(snapshot.optJSONObject("categoryColors"))
    // Without an active snapshot, the outfit falls back to XiaoShiOutfit.CLASSIC rather than null.
    val xiaoShiOutfit = if (activeSnapshot) XiaoShiOutfit.from(snapshot.optJSONObject("xiaoshiOutfit")) else XiaoShiOutfit.CLASSIC
    val xiaoShi = if (!activeSnapshot) WidgetXiaoShi.EMPTY
      else WidgetXiaoShi.from(snapshot.optJSONObject("xiaoshiLines"), snapshot.optJSONObject("xiaoshiLooks"))
    val xiaoShiStreak = if (activeSnapshot) WidgetXiaoShiStreak.from(snapshot.optJSONObject("xiaoshiStreak")) else null
    val xiaoShiLive = if (activeSnapshot) WidgetXiaoShiLive.from(snapshot.optJSONObject("xiaoshiLive")) else null
    val mood = if (activeSnapshot) WidgetMoodSnapshot.from(snapshot.optJSONObject("mood")) else null
    // The UI state is read at the current time, so daily counters from an earlier day show as 0
    // even though the stored JSON still holds them.
    val uiState = if (owner.isEmpty()) WidgetUIStateData() else readUiState(prefs, owner, System.currentTimeMillis())
    // Blank assistant names and blank or oversized avatars are dropped.
    val assistantIdentity = if (activeSnapshot) snapshot.optJSONObject("assistantIdentity") else null
    val assistantName = assistantIdentity?.let { str(it, "displayName") }?.takeIf { it.isNotBlank() }
    val assistantAvatar = assistantIdentity?.let { str(it, "avatarBase64") }
      ?.takeIf { it.isNotBlank() && it.length <= 56000 }
    WidgetState(
      owner,
      tasks,
      labels,
      locale,
      calendarDays,
      weekStart,
      calendarLabels,
      entitlementAccess,
      anniversaries,
      anniversaryLabels,
      lifeClockSettings,
      lifeClockLabels,
      lifeClockAccess,
      workCountdownSettings,
      workCountdownLabels,
      goals,
      goalLabels,
      parcels,
      parcelLabels,
      couple,
      coupleLabels,
      spaces,
      spaceLabels,
      categoryColors,
      xiaoShiOutfit,
      xiaoShi,
      xiaoShiStreak,
      xiaoShiLive,
      mood,
      uiState,
      completionDays,
      assistantName,
      assistantAvatar,
    )
  }

  /** Marks the given task ids completed in the snapshot's tasks and calendar entries and
   *  drops parcels with those ids. */
  internal fun markCompleted(snapshot: JSONObject, taskIds: Set<String>) {
    // An empty id set returns at once, so snapshots without completions are never touched.
    if (taskIds.isEmpty()) return
    (snapshot.optJSONArray("tasks") ?: JSONArray()).let { tasks ->
      objects(tasks).forEach { if (taskIds.contains(str(it, "id"))) it.put("isCompleted", true) }
    }
    // A completed parcel is removed from the snapshot.
    snapshot.optJSONArray("parcels")?.let { parcels ->
      val kept = JSONArray()
      // Matching parcels are removed rather than flagged, so a completion command can carry a
      // parcel id in taskId.
      objects(parcels).filterNot { taskIds.contains(str(it, "id")) }.forEach { kept.put(it) }
      // A new array replaces the old one, so a snapshot with no parcel ids in the set still gets
      // an equal copy.
      snapshot.put("parcels", kept)
    }
    // The same flip for the calendar's copy of the entries.
    snapshot.optJSONArray("calendarDays")?.let { calendarDays ->
      objects(calendarDays).forEach { day ->
        day.optJSONArray("entries")?.let { entries ->
          objects(entries).forEach {
            // Calendar entries match on taskId rather than id, because each entry points back at
            // its task.
            if (taskIds.contains(str(it, "taskId"))) it.put("isCompleted", true)
          }
        }
      }
    }
  }

  /** Applies every snooze command to the matching open tasks of the snapshot, shifting
   *  their deadline, scheduled date and schedule times by the same amount. */
  internal fun markSnoozed(snapshot: JSONObject, commands: List<JSONObject>) {
    val snoozes = commands.filter { str(it, "action") == "snooze" }
    if (snoozes.isEmpty()) return
    // With no tasks array there is nothing to shift, and the snooze commands are ignored.
    val tasks = snapshot.optJSONArray("tasks") ?: return
    val rows = objects(tasks)
    for (command in snoozes) {
      val taskId = str(command, "taskId")
      if (taskId.isEmpty()) continue
      // Commands written without minutes default to 15, and the value is clamped to 1..240 the
      // same way enqueueSnooze does.
      val deltaMs = command.optInt("minutes", 15).coerceIn(1, 240) * 60_000L
      // The creation time is the base for recomputing a deadline. An unparsable createdAt falls
      // back to the current time.
      val createdAtMs = parseIsoDate(str(command, "createdAt")) ?: System.currentTimeMillis()
      // The deadline recorded on the command wins; otherwise it is recomputed from its creation time.
      val snoozeDeadlineMs = parseIsoDate(str(command, "deadline"))
      for (row in rows) {
        // Completed tasks are never shifted. If the same task id appears in several rows, every
        // open row is shifted.
        if (str(row, "id") != taskId || row.optBoolean("isCompleted", false)) continue
        val originalDeadline = parseIsoDate(str(row, "deadline"))
        val baseline = originalDeadline ?: parseIsoDate(str(row, "scheduledDate"))
        // A fixed deadline is used when present; otherwise it is the later of the baseline and the
        // creation time, plus the delta.
        val effectiveDeadline = snoozeDeadlineMs ?: (maxOf(baseline ?: createdAtMs, createdAtMs) + deltaMs)
        // For example, a baseline at 8:00 and an effective deadline at 9:30 give a 90-minute
        // pullback. With no baseline, the plain delta is used.
        val pullbackMs = baseline?.let { (effectiveDeadline - it).coerceAtLeast(0) } ?: deltaMs
        // A pullback of zero means the task already sits at or past the snooze deadline. This is
        // what makes replaying an applied snooze a no-op.
        if (pullbackMs <= 0) continue
        // A task without its own deadline gets the effective deadline itself. A task with one is
        // moved forward by the pullback.
        row.put("deadline", isoAt(originalDeadline?.let { it + pullbackMs } ?: effectiveDeadline))
        parseIsoDate(str(row, "scheduledDate"))?.let { row.put("scheduledDate", isoAt(it + pullbackMs)) }
        // The nested schedule times shift by the same amount.
        row.optJSONObject("schedule")?.let { timing ->
          listOf("start", "end", "deadline").forEach { key ->
            parseIsoDate(str(timing, key))?.let { timing.put(key, isoAt(it + pullbackMs)) }
          }
        }
      }
    }
  }

  /** Writes each valid mood command into the snapshot's mood log, replacing that day's row. */
  internal fun markMoods(snapshot: JSONObject, commands: List<JSONObject>) {
    val moods = commands.filter { str(it, "action") == "mood" }
    if (moods.isEmpty()) return
    // A snapshot with no mood object is left alone, even when there are mood commands to apply.
    val mood = snapshot.optJSONObject("mood") ?: return
    val days = mood.optJSONArray("days")?.let { objects(it).toMutableList() } ?: mutableListOf()
    for (command in moods) {
      val day = str(command, "day")
      val value = str(command, "mood")
      // The same day-key and mood checks as enqueueLogMood, so a malformed replayed command is
      // skipped instead of corrupting the log.
      if (WidgetCalendar.parseDayKey(day) == null || value !in CoupleWidgetRules.MOODS) continue
      // Commands are applied in order, so the last mood for a day wins. The replaced row moves to
      // the end of the list.
      days.removeAll { str(it, "dateKey") == day }
      days.add(JSONObject().put("dateKey", day).put("mood", value))
    }
    val array = JSONArray()
    days.forEach { array.put(it) }
    // The days array is rebuilt from the list, so the removals and additions above are what gets
    // stored.
    mood.put("days", array)
    snapshot.put("mood", mood)
  }

  /** Advances goals whose next step was completed: the next step is cleared and the step
   *  count and progress are bumped when the goal tracks them. */
  internal fun markGoalSteps(snapshot: JSONObject, commands: List<JSONObject>) {
    val steps = commands.filter { str(it, "action") == "completeGoalStep" }
    if (steps.isEmpty()) return
    val goals = snapshot.optJSONArray("goals") ?: return
    val rows = objects(goals)
    // A composite goal#step key matches a step only on its own goal. For example, goal g1 with
    // step s2 becomes g1#s2.
    val done = steps.mapNotNull { command ->
      val goalId = str(command, "taskId")
      val stepId = str(command, "itemId")
      if (goalId.isEmpty() || stepId.isEmpty()) null else "$goalId#$stepId"
    }.toSet()
    if (done.isEmpty()) return
    for (goal in rows) {
      val goalId = str(goal, "id")
      val nextStepId = str(goal, "nextStepId")
      // Only the goal's current next step counts. Once cleared, the same command no longer
      // matches, so replays add no extra progress.
      if (nextStepId.isEmpty() || !done.contains("$goalId#$nextStepId")) continue
      goal.remove("nextStep")
      goal.remove("nextStepId")
      val stepCount = goal.optInt("stepCount", 0)
      // Goals without a positive step count or a completedStepCount field just lose their next
      // step. No count is invented for them.
      if (stepCount > 0 && goal.has("completedStepCount")) {
        // The count is capped at the step count. For example, 4 steps with 1 completed gives 2 and
        // a progress of round(2/4*100) = 50.
        val completedSteps = (goal.optInt("completedStepCount", 0) + 1).coerceAtMost(stepCount)
        goal.put("completedStepCount", completedSteps)
        goal.put("progress", Math.round(completedSteps.toDouble() / stepCount * 100.0).toInt())
      }
    }
  }

  /** Marks chores done per space and day for every chore completion command. */
  internal fun markSpaceChores(snapshot: JSONObject, commands: List<JSONObject>) {
    val chores = commands.filter { str(it, "action") == "completeSpaceChore" }
    if (chores.isEmpty()) return
    val spaces = snapshot.optJSONArray("spaces") ?: return
    val rows = objects(spaces)
    // Keys combine space, day and chore, so the same chore is marked done only on the day named by
    // its command.
    val done = chores.mapNotNull { command ->
      val spaceId = str(command, "spaceId")
      val choreId = str(command, "choreId")
      val day = str(command, "day")
      // For example, space s1, day d and chore c1 give the key s1#d#c1. Commands missing any part
      // are dropped.
      if (spaceId.isEmpty() || choreId.isEmpty() || day.isEmpty()) null else "$spaceId#$day#$choreId"
    }.toSet()
    if (done.isEmpty()) return
    for (space in rows) {
      val spaceId = str(space, "id")
      val days = space.optJSONArray("days") ?: continue
      for (dayRow in objects(days)) {
        val day = str(dayRow, "day")
        val choreRows = dayRow.optJSONArray("chores") ?: continue
        for (chore in objects(choreRows)) {
          // Setting done is idempotent, so replaying an acknowledged or still-queued command
          // changes nothing further.
          if (done.contains("$spaceId#$day#${str(chore, "id")}")) chore.put("done", true)
        }
      }
    }
  }

  private fun isoNow(): String = isoAt(System.currentTimeMillis())

  /**
   * Formats an epoch in UTC with milliseconds and a literal Z suffix. A new SimpleDateFormat is
   * built on each call because instances are not thread-safe to share.
   */
  private fun isoAt(epochMs: Long): String {
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    format.timeZone = TimeZone.getTimeZone("UTC")
    return format.format(Date(epochMs))
  }
}
