/*
 * Drives ongoing countdown notifications for timer tasks and stores their state in
 * SharedPreferences so it survives process restarts. Each public entry point takes the single
 * lock, loads the stored entries, usually reconciles them against the notifications the system
 * still shows, changes them, and saves them. It then reposts the notification, rearms the end-time
 * alarm and reschedules the main-thread refresh. Notification buttons, swipe-away and the time-up
 * alarm return as broadcasts carrying an action and activity id into handleAction. Completing from
 * the notification queues a command in a separate persisted inbox, which the app reads with
 * readCommands and clears with acknowledgeCommands.
 */
package expo.modules.timemindactivity

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Native driver for the Android Live Update counter (the "task countdown").
 *
 * Every state change is persisted to SharedPreferences, so the JS side can
 * rebuild its view from list() after a process restart.
 */
object LiveCountdown {

  /**
   * Used both to create the channel and to build notifications on API 26+, and isSupported checks
   * this channel's importance.
   */
  const val CHANNEL_ID = "task-countdown"
  /**
   * These action strings go on intents to LiveCountdownReceiver, and handleAction switches on
   * them, so the receiver must pass the intent action through unchanged.
   */
  const val ACTION_PAUSE = "expo.modules.timemindactivity.PAUSE"
  const val ACTION_RESUME = "expo.modules.timemindactivity.RESUME"
  const val ACTION_COMPLETE = "expo.modules.timemindactivity.COMPLETE"
  const val ACTION_DISMISSED = "expo.modules.timemindactivity.DISMISSED"
  const val ACTION_TIME_UP = "expo.modules.timemindactivity.TIME_UP"
  const val EXTRA_ACTIVITY_ID = "activityId"

  /**
   * Put into the notification extras as true on API 36+ to request promotion as an ongoing live
   * update.
   */
  private const val EXTRA_REQUEST_PROMOTED_ONGOING =
    "android.requestPromotedOngoing"
  private const val PREFS = "welvovel_live_countdown"
  private const val KEY_ACTIVITIES = "activities"
  private const val KEY_COMMANDS = "commands"
  private const val KEY_LABELS = "labels"
  /**
   * Persisted counter for notification ids, so ids stay distinct across restarts; start() wraps it
   * back to FIRST_NOTIFICATION_ID near Int.MAX_VALUE.
   */
  private const val KEY_NEXT_NOTIFICATION_ID = "nextNotificationId"
  private const val NOTIFICATION_TAG = "welvovel-countdown"
  private const val FIRST_NOTIFICATION_ID = 7310
  /**
   * saveCommandsLocked keeps only the newest 50 commands.
   */
  private const val MAX_COMMANDS = 50
  /**
   * 86,400,000 ms, or one day. reconcileLocked drops a dismissed record once this much time has
   * passed since its postedAtMs.
   */
  private const val DISMISSED_TTL_MS = 24 * 60 * 60 * 1000L
  /**
   * Thirty days. loadCommandsLocked filters out commands whose createdAt is older than this.
   */
  private const val COMMAND_TTL_MS = 30 * 24 * 60 * 60 * 1000L
  /**
   * Upper bound on the refresh delay, so a running counter's progress is repainted at least once a
   * minute.
   */
  private const val REFRESH_INTERVAL_MS = 60 * 1000L
  /**
   * A notification just posted may not yet be listed as active. Within 5 s of postedAtMs, a
   * missing notification is not treated as dismissed.
   */
  private const val POST_GRACE_MS = 5_000L
  /**
   * Accent colors passed to setColor and to the progress segment; build() picks one by state.
   */
  private const val COLOR_PAUSED = 0xFF8A918E.toInt()
  private const val COLOR_RUNNING = 0xFF3FA27F.toInt()
  private const val COLOR_TIME_UP = 0xFFE59A1F.toInt()

  /**
   * Phase strings are persisted and returned by list(). The time-up phase is stored and reported
   * as "stale", not as the constant's name.
   */
  const val PHASE_ACTIVE = "active"
  const val PHASE_TIME_UP = "stale"
  const val PHASE_DISMISSED = "dismissed"

  /**
   * Notification copy supplied by the JS side. {time} in endsAt and {remaining} in paused are
   * replaced in build().
   */
  data class Labels(
    val channelName: String,
    val channelDescription: String,
    val endsAt: String,
    val paused: String,
    val timeUp: String,
    val timeUpShort: String,
    val pause: String,
    val resume: String,
    val complete: String
  ) {
    companion object {
      fun from(json: JSONObject?): Labels {
        // optString gives "" for a missing key, so a null object, a missing key or a blank value
        // all fall back. Any other value is trimmed and cut to 120 characters.
        fun pick(key: String, fallback: String): String =
          json?.optString(key)?.trim()?.takeIf { it.isNotEmpty() }?.take(120) ?: fallback
        return Labels(
          channelName = pick("channelName", "Task countdown"),
          channelDescription =
          pick("channelDescription", "Shows the time left for a running task."),
          endsAt = pick("endsAt", "Ends at {time}"),
          paused = pick("paused", "Paused · {remaining} left"),
          timeUp = pick("timeUp", "Time's up"),
          timeUpShort = pick("timeUpShort", "Time up"),
          pause = pick("pause", "Pause"),
          resume = pick("resume", "Resume"),
          complete = pick("complete", "Complete")
        )
      }
    }
  }

  /**
   * One persisted counter. endMs is the live end date, already shifted by pauses, and offsetMs is
   * the total paused time added so far. pausedAtMs is non-null while paused. postedAtMs is the
   * time of the last change, used for the post grace period and the dismissed TTL.
   */
  data class Entry(
    val activityId: String,
    val taskId: String,
    val ownerId: String,
    val title: String,
    val deepLinkUri: String,
    val startMs: Long,
    val endMs: Long,
    val offsetMs: Long,
    val pausedAtMs: Long?,
    val phase: String,
    val notificationId: Int,
    val postedAtMs: Long
  ) {
    /**
     * A null pausedAtMs is written as JSONObject.NULL so that fromJson's isNull check restores it
     * as null.
     */
    fun toJson(): JSONObject = JSONObject()
      .put("activityId", activityId)
      .put("taskId", taskId)
      .put("ownerId", ownerId)
      .put("title", title)
      .put("deepLinkUri", deepLinkUri)
      .put("startMs", startMs)
      .put("endMs", endMs)
      .put("offsetMs", offsetMs)
      .put("pausedAtMs", pausedAtMs ?: JSONObject.NULL)
      .put("phase", phase)
      .put("notificationId", notificationId)
      .put("postedAtMs", postedAtMs)

    companion object {
      fun fromJson(json: JSONObject): Entry? {
        // Records without activityId or taskId yield null, and loadLocked skips them. Other
        // missing fields default to "" or 0, and phase defaults to active.
        val activityId = json.optString("activityId")
        val taskId = json.optString("taskId")
        if (activityId.isEmpty() || taskId.isEmpty()) return null
        return Entry(
          activityId = activityId,
          taskId = taskId,
          ownerId = json.optString("ownerId"),
          title = json.optString("title"),
          deepLinkUri = json.optString("deepLinkUri"),
          startMs = json.optLong("startMs"),
          endMs = json.optLong("endMs"),
          offsetMs = json.optLong("offsetMs"),
          pausedAtMs = if (json.isNull("pausedAtMs")) null else json.optLong("pausedAtMs"),
          phase = json.optString("phase", PHASE_ACTIVE),
          notificationId = json.optInt("notificationId"),
          postedAtMs = json.optLong("postedAtMs")
        )
      }
    }
  }

  /**
   * Guards every read-modify-write of the stored entry and command lists. Private helpers ending
   * in Locked assume the caller holds it.
   */
  private val lock = Any()
  /**
   * Runs refreshRunnable on the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Group 1 is the date-time to the second, group 2 holds optional 1–9 fraction digits, and group
   * 3 is an optional Z or ±hh:mm / ±hhmm offset.
   */
  private val isoPattern =
    Regex("""^(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(?:\.(\d{1,9}))?(Z|[+-]\d{2}:?\d{2})?$""")

  /**
   * Zero means the icon id has not been resolved yet.
   */
  @Volatile
  private var cachedIcon = 0

  /**
   * Whether the phone can show the native counter right now: the app's
   * notifications are allowed (and the runtime permission is granted on
   * API 33+) and the countdown channel isn't blocked.
   */
  fun isSupported(context: Context): Boolean {
    val manager = notificationManager(context) ?: return false
    if (!manager.areNotificationsEnabled()) return false
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      return false
    }
    // On API 26+, only an existing channel set to IMPORTANCE_NONE blocks. A channel not created
    // yet counts as supported, because post() creates it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = manager.getNotificationChannel(CHANNEL_ID)
      if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) {
        return false
      }
    }
    return true
  }

  /**
   * Start a counter described by the JSON `{ attributes, initialState }`
   * sent by the JS bridge. Returns the activity id, or "" when the counter
   * can't run natively (missing data, unsupported device, or a scheduled
   * start). The same payload carries an optional `labels` object with the
   * notification copy; it is persisted and used for every later post.
   */
  fun start(context: Context, json: String): String {
    // Malformed JSON makes the JSONObject constructor throw, and that exception is not caught
    // here.
    val payload = JSONObject(json)
    val attributes = payload.optJSONObject("attributes") ?: return ""
    val initial = payload.optJSONObject("initialState") ?: JSONObject()
    val prefs = prefs(context)
    // Labels are saved before any validation, so even a rejected start updates the copy used by
    // later posts. apply() writes asynchronously.
    payload.optJSONObject("labels")?.let { labels ->
      prefs.edit().putString(KEY_LABELS, labels.toString()).apply()
    }

    // Only timer counters run natively, and a missing activityKind counts as timer. Any
    // scheduledStart value sends the counter back to the JS side.
    if ((text(attributes, "activityKind") ?: "timer") != "timer") return ""
    if (text(attributes, "scheduledStart") != null) return ""
    val taskId = text(attributes, "taskId") ?: return ""
    val ownerId = text(attributes, "ownerId") ?: return ""
    // The end comes from estimatedEndDate, else deadline. An unparsable value falls through to the
    // next choice, then to "".
    val endMs = parseIso(text(initial, "estimatedEndDate"))
      ?: parseIso(text(initial, "deadline"))
      ?: return ""
    // Checked after the labels are saved, so an unsupported device still keeps the latest copy.
    if (!isSupported(context)) return ""

    return synchronized(lock) {
      val nowMs = System.currentTimeMillis()
      // Reconciling first means a counter whose notification was swiped away is seen as dismissed
      // and is replaced, not reused.
      val entries = reconcileLocked(context, loadLocked(prefs), nowMs)

      // A running counter for the same task is reused, not stacked.
      entries.firstOrNull {
        // A live counter for the same task and owner is returned without reposting. The save
        // persists whatever reconcile changed.
        it.taskId == taskId && it.ownerId == ownerId && it.phase != PHASE_DISMISSED
      }?.let { existing ->
        saveLocked(prefs, entries)
        return@synchronized existing.activityId
      }
      // Only dismissed records for this pair remain at this point. Removing them keeps a single
      // record per task and owner.
      entries.removeAll { it.taskId == taskId && it.ownerId == ownerId }

      // The next id is read and advanced under the lock, so concurrent starts never get the same
      // id.
      val notificationId = prefs.getInt(KEY_NEXT_NOTIFICATION_ID, FIRST_NOTIFICATION_ID)
      prefs.edit().putInt(
        KEY_NEXT_NOTIFICATION_ID,
        if (notificationId >= Int.MAX_VALUE - 1) FIRST_NOTIFICATION_ID else notificationId + 1
      ).apply()

      // startMs falls back to now when startDate is absent. An end already in the past starts in
      // time-up, and scheduleTimeUp then arms no alarm.
      val entry = Entry(
        activityId = "android-${UUID.randomUUID()}",
        taskId = taskId,
        ownerId = ownerId,
        title = (text(attributes, "taskTitle") ?: text(initial, "title") ?: "").take(200),
        deepLinkUri = text(attributes, "deepLinkUri") ?: "",
        startMs = parseIso(text(attributes, "startDate")) ?: nowMs,
        endMs = endMs,
        offsetMs = 0,
        pausedAtMs = null,
        phase = if (endMs <= nowMs) PHASE_TIME_UP else PHASE_ACTIVE,
        notificationId = notificationId,
        postedAtMs = nowMs
      )
      entries.add(entry)
      saveLocked(prefs, entries)
      post(context, entry, nowMs)
      scheduleTimeUp(context, entry)
      // The refresh delay is computed over all entries, so the soonest-ending running counter sets
      // it.
      scheduleRefresh(context, entries, nowMs)
      entry.activityId
    }
  }

  /** Push new title/end date for a running counter. */
  fun update(context: Context, activityId: String, json: String) {
    val payload = JSONObject(json)
    val prefs = prefs(context)
    synchronized(lock) {
      val nowMs = System.currentTimeMillis()
      val entries = reconcileLocked(context, loadLocked(prefs), nowMs)
      val index = entries.indexOfFirst { it.activityId == activityId }
      // Unknown id: nothing is posted or saved.
      if (index < 0) return

      val entry = entries[index]
      // Updates never revive a dismissed counter; only the reconciled list is saved.
      if (entry.phase == PHASE_DISMISSED) {
        saveLocked(prefs, entries)
        return
      }

      val titleText = text(payload, "title")?.take(200) ?: entry.title
      val updated = if (entry.pausedAtMs != null) {
        // Paused: keep the frozen remaining time, just refresh the title.
        entry.copy(title = titleText, postedAtMs = nowMs)
      } else {
        // The JS side sends end dates without pause time. Adding offsetMs keeps the paused time
        // credited. Example: with 300,000 ms paused so far, a new end of 10:10 becomes 10:15. With
        // no new date, the stored end is kept.
        val originalEndMs =
          parseIso(text(payload, "estimatedEndDate")) ?: parseIso(text(payload, "deadline"))
        val shiftedEndMs = originalEndMs?.let { it + entry.offsetMs } ?: entry.endMs
        entry.copy(
          title = titleText,
          endMs = shiftedEndMs,
          phase = if (shiftedEndMs <= nowMs) PHASE_TIME_UP else PHASE_ACTIVE,
          postedAtMs = nowMs
        )
      }
      // Nothing changed: don't repost.
      if (updated.copy(postedAtMs = entry.postedAtMs) == entry) {
        saveLocked(prefs, entries)
        return
      }
      entries[index] = updated
      saveLocked(prefs, entries)
      post(context, updated, nowMs)
      scheduleTimeUp(context, updated)
      scheduleRefresh(context, entries, nowMs)
    }
  }

  /** End the counter (stop) and remove it. */
  fun end(context: Context, activityId: String) {
    val prefs = prefs(context)
    synchronized(lock) {
      // The stored list is used without reconciling. The matching notification and its alarm are
      // cancelled, then the refresh is rescheduled for the counters left.
      val entries = loadLocked(prefs)
      entries.filter { it.activityId == activityId }.forEach { cancel(context, it) }
      entries.removeAll { it.activityId == activityId }
      saveLocked(prefs, entries)
      scheduleRefresh(context, entries, System.currentTimeMillis())
    }
  }

  /** End every counter. */
  fun endAll(context: Context) {
    val prefs = prefs(context)
    synchronized(lock) {
      // Clears every counter and stops the refresh. The command inbox is left as it is.
      loadLocked(prefs).forEach { cancel(context, it) }
      saveLocked(prefs, mutableListOf())
      mainHandler.removeCallbacks(refreshRunnable)
    }
  }

  /**
   * Snapshot of the live state for the JS side. Also reconciles:
   * notifications the user dismissed become phase "dismissed", and running
   * counters whose end date has passed get posted as "Time's up".
   */
  fun list(context: Context): List<Map<String, String>> {
    val prefs = prefs(context)
    synchronized(lock) {
      val nowMs = System.currentTimeMillis()
      val entries = reconcileLocked(context, loadLocked(prefs), nowMs)
      // Running counters past their end are switched to time-up here too, so the overdue state
      // shows even if the alarm or refresh has not run yet.
      for (index in entries.indices) {
        val entry = entries[index]
        if (
          entry.phase == PHASE_ACTIVE && entry.pausedAtMs == null && entry.endMs <= nowMs
        ) {
          val timeUp = entry.copy(phase = PHASE_TIME_UP, postedAtMs = nowMs)
          cancelTimeUp(context, timeUp)
          post(context, timeUp, nowMs)
          entries[index] = timeUp
        }
      }
      saveLocked(prefs, entries)
      scheduleRefresh(context, entries, nowMs)
      // activityKind and scheduledStart are fixed, because start() stores only timer counters
      // without a scheduled start.
      return entries.map {
        mapOf(
          "activityId" to it.activityId,
          "taskId" to it.taskId,
          "ownerId" to it.ownerId,
          "startedAt" to isoString(it.startMs),
          "activityKind" to "timer",
          "taskTitle" to it.title,
          "scheduledStart" to "",
          "phase" to it.phase
        )
      }
    }
  }

  /** Pending notification-action commands for a user, oldest first. */
  fun readCommands(context: Context, ownerId: String): List<Map<String, String>> {
    val prefs = prefs(context)
    synchronized(lock) {
      // Commands are kept in append order, so this list is oldest first. Expired or invalid
      // commands are dropped in the result but not saved here.
      return loadCommandsLocked(prefs)
        .filter { it.optString("ownerId") == ownerId }
        .map {
          mapOf(
            "id" to it.optString("id"),
            "ownerId" to it.optString("ownerId"),
            "taskId" to it.optString("taskId"),
            "action" to it.optString("action"),
            "createdAt" to it.optString("createdAt")
          )
        }
    }
  }

  /** Remove acknowledged commands from the inbox. */
  fun acknowledgeCommands(context: Context, ownerId: String, ids: List<String>) {
    if (ids.isEmpty()) return
    val prefs = prefs(context)
    synchronized(lock) {
      // saveCommandsLocked also persists the TTL pruning done while loading.
      val commands = loadCommandsLocked(prefs).filterNot {
        it.optString("ownerId") == ownerId && it.optString("id") in ids
      }
      saveCommandsLocked(prefs, commands)
    }
  }

  /** Handle a notification action tap (delivered via LiveCountdownReceiver). */
  fun handleAction(context: Context, action: String, activityId: String) {
    val prefs = prefs(context)
    synchronized(lock) {
      val nowMs = System.currentTimeMillis()
      // The stored list is used as is. reconcileLocked is not run on this path.
      val entries = loadLocked(prefs)
      val index = entries.indexOfFirst { it.activityId == activityId }
      if (index < 0) {
        // No record of this counter: a tapped action clears leftover
        // countdown notifications and its alarm; dismiss/time-up are ignored.
        if (action != ACTION_DISMISSED && action != ACTION_TIME_UP) {
          // A pause, resume or complete for an unknown counter clears orphaned countdown
          // notifications, along with this id's alarm.
          cancelStray(context, activityId)
        }
        return
      }
      val entry = entries[index]

      when (action) {
        ACTION_PAUSE -> {
          // Pause freezes the remaining time until resume.
          if (entry.pausedAtMs != null || entry.phase != PHASE_ACTIVE) return
          val paused = entry.copy(pausedAtMs = nowMs, postedAtMs = nowMs)
          entries[index] = paused
          cancelTimeUp(context, paused)
          post(context, paused, nowMs)
        }

        ACTION_RESUME -> {
          val pausedAt = entry.pausedAtMs ?: return
          if (entry.phase == PHASE_DISMISSED) return
          // Credit the paused span back onto the end date so the remaining
          // time is exactly what was frozen at pause.
          val pausedForMs = (nowMs - pausedAt).coerceAtLeast(0)
          val newEndMs = entry.endMs + pausedForMs
          val resumed = entry.copy(
            endMs = newEndMs,
            offsetMs = entry.offsetMs + pausedForMs,
            pausedAtMs = null,
            phase = if (newEndMs <= nowMs) PHASE_TIME_UP else PHASE_ACTIVE,
            postedAtMs = nowMs
          )
          entries[index] = resumed
          post(context, resumed, nowMs)
          scheduleTimeUp(context, resumed)
        }

        ACTION_COMPLETE -> {
          // Queue for the app to pick up via readCommands().
          enqueueCompleteLocked(prefs, entry, nowMs)
          cancel(context, entry)
          entries.removeAt(index)
        }

        ACTION_DISMISSED -> {
          // User swiped the notification away: keep the record for a while,
          // reconcileLocked() drops it later.
          entries[index] = entry.copy(phase = PHASE_DISMISSED, postedAtMs = nowMs)
          cancelTimeUp(context, entry)
        }

        ACTION_TIME_UP -> {
          // If the end date has moved later since the alarm was set, re-arm
          // instead of marking the counter finished.
          if (entry.pausedAtMs != null || entry.phase != PHASE_ACTIVE) return
          // There is a 1-second tolerance. An alarm that arrives while the end is more than 1 s
          // away re-arms for the stored end.
          if (entry.endMs > nowMs + 1_000) {
            scheduleTimeUp(context, entry)
            return
          }
          val timeUp = entry.copy(phase = PHASE_TIME_UP, postedAtMs = nowMs)
          entries[index] = timeUp
          post(context, timeUp, nowMs)
        }

        else -> return
      }
      // Reached only by handled actions. Every early return above skips both the save and the
      // refresh.
      saveLocked(prefs, entries)
      scheduleRefresh(context, entries, nowMs)
    }
  }

  // region notification

  private fun post(context: Context, entry: Entry, nowMs: Long) {
    // Labels are reread on every post, so the newest copy is used. Unreadable stored JSON falls
    // back to the defaults.
    val manager = notificationManager(context) ?: return
    val prefs = prefs(context)
    val labels = Labels.from(
      prefs.getString(KEY_LABELS, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
    )
    ensureChannel(manager, labels)
    try {
      // The tag plus notificationId identifies the notification, so a repost replaces the one
      // already shown.
      manager.notify(NOTIFICATION_TAG, entry.notificationId,
        build(context, entry, labels, nowMs))
    } catch (error: SecurityException) {
      // notification permission missing — nothing is shown
    }
  }

  private fun ensureChannel(manager: NotificationManager, labels: Labels) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // Low importance with no badge, sound, vibration or lights. Recreating an existing channel
    // only refreshes its name and description.
    val channel = NotificationChannel(CHANNEL_ID, labels.channelName, NotificationManager.IMPORTANCE_LOW)
    channel.description = labels.channelDescription
    channel.setShowBadge(false)
    channel.setSound(null, null)
    channel.enableVibration(false)
    channel.enableLights(false)
    manager.createNotificationChannel(channel)
  }

  private fun build(context: Context, entry: Entry, labels: Labels, nowMs: Long): Notification {
    // Paused takes precedence: a paused counter is never drawn as time-up.
    val paused = entry.pausedAtMs != null
    val timeUp = entry.phase == PHASE_TIME_UP && !paused
    val accent = when {
      timeUp -> COLOR_TIME_UP
      paused -> COLOR_PAUSED
      else -> COLOR_RUNNING
    }
    // While paused, the remaining time is frozen at the pause instant.
    val remainingMs = (entry.endMs - (entry.pausedAtMs ?: nowMs)).coerceAtLeast(0)
    val contentText = when {
      timeUp -> labels.timeUp
      paused -> labels.paused.replace("{remaining}", formatDuration(remainingMs))
      else -> labels.endsAt.replace(
        "{time}",
        DateFormat.getTimeFormat(context).format(Date(entry.endMs))
      )
    }

    // The notification is ongoing and alerts only once, so the repaint every minute stays silent.
    // Swiping it away fires ACTION_DISMISSED.
    val builder = newBuilder(context)
      .setSmallIcon(smallIcon(context))
      .setContentTitle(entry.title.ifEmpty { labels.channelName })
      .setContentText(contentText)
      .setColor(accent)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setAutoCancel(false)
      .setLocalOnly(true)
      .setCategory(Notification.CATEGORY_PROGRESS)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setContentIntent(contentIntent(context, entry))
      .setDeleteIntent(broadcast(context, entry, ACTION_DISMISSED))

    // Running: live countdown to the end date (system renders it).
    // Paused/time-up: no chronometer.
    if (timeUp || paused) {
      // A time-up card shows the end time as its timestamp. A paused card hides the timestamp.
      builder.setUsesChronometer(false)
      builder.setShowWhen(timeUp)
      builder.setWhen(entry.endMs)
    } else {
      // The system chronometer counts down to endMs, so the seconds tick without reposting.
      builder.setWhen(entry.endMs).setShowWhen(true)
        .setUsesChronometer(true).setChronometerCountDown(true)
    }

    // The bar is full at time-up. Otherwise it shows elapsed over total time, frozen while paused.
    val percent = if (timeUp) 100 else progressPercent(entry, nowMs)
    // The ProgressStyle has one segment of length 100 in the accent color, so percent maps
    // straight onto the bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
      // Live Update: ProgressStyle, requested as a promoted ongoing
      // notification.
      builder.setStyle(
        Notification.ProgressStyle()
          .setStyledByProgress(true)
          .setProgressSegments(
            listOf(Notification.ProgressStyle.Segment(100).setColor(accent))
          )
          .setProgress(percent)
      )
      builder.addExtras(Bundle().apply {
        putBoolean(EXTRA_REQUEST_PROMOTED_ONGOING, true)
      })
      if (timeUp) {
        builder.setShortCriticalText(labels.timeUpShort)
      } else if (paused) {
        builder.setShortCriticalText(formatDuration(remainingMs))
      }
    } else {
      builder.setProgress(100, percent, false)
    }

    // Running: Pause. Paused: Resume. Time's up: no toggle.
    // Complete is always offered.
    val icon = Icon.createWithResource(context, smallIcon(context))
    if (!timeUp) {
      val (label, action) = if (paused) {
        labels.resume to ACTION_RESUME
      } else {
        labels.pause to ACTION_PAUSE
      }
      builder.addAction(
        Notification.Action.Builder(icon, label, broadcast(context, entry, action)).build()
      )
    }
    builder.addAction(
      Notification.Action.Builder(
        icon, labels.complete, broadcast(context, entry, ACTION_COMPLETE)
      ).build()
    )

    // Redacted card shown on a secure lock screen.
    builder.setPublicVersion(
      newBuilder(context)
        .setSmallIcon(smallIcon(context))
        .setContentTitle(labels.channelName)
        .setContentText(
          when {
            timeUp -> labels.timeUp
            paused -> labels.paused.replace("{remaining}", formatDuration(remainingMs))
            else -> ""
          }
        )
        .setColor(accent)
        .setWhen(entry.endMs)
        .setShowWhen(!paused)
        .setUsesChronometer(!timeUp && !paused)
        .setChronometerCountDown(!timeUp && !paused)
        .build()
    )

    return builder.build()
  }

  /**
   * Pre-O builders have no channel, so low priority stands in for the channel importance.
   */
  private fun newBuilder(context: Context): Notification.Builder =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(context, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(context)
        .setPriority(Notification.PRIORITY_LOW)
    }

  /**
   * Start is shifted by offsetMs so paused spans don't count as elapsed, and it is capped at
   * endMs. Example: start 10:00, end 10:20, now 10:05 gives 25. A total of 1 s or less counts as
   * 100.
   */
  private fun progressPercent(entry: Entry, nowMs: Long): Int {
    val startMs = minOf(entry.startMs + entry.offsetMs, entry.endMs)
    val totalMs = entry.endMs - startMs
    if (totalMs <= 1_000) return 100
    val elapsedMs = ((entry.pausedAtMs ?: nowMs) - startMs).toDouble()
    return ((elapsedMs / totalMs.toDouble()) * 100).toInt().coerceIn(0, 100)
  }

  private fun contentIntent(context: Context, entry: Entry): PendingIntent? {
    val launch = entry.deepLinkUri.takeIf { it.startsWith("welvovel://") }
      ?.let { Uri.parse(it) }
      ?.let { Intent(Intent.ACTION_VIEW, it).setPackage(context.packageName) }
      ?: context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    return PendingIntent.getActivity(
      context, entry.notificationId, launch,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  /**
   * requestCode 0 is shared and extras don't take part in intent matching. The per-activity data
   * URI and the action therefore give each counter-action pair its own PendingIntent.
   */
  private fun actionIntent(context: Context, activityId: String, action: String): Intent =
    Intent(context, LiveCountdownReceiver::class.java)
      .setAction(action)
      // distinct data keeps PendingIntent identity per (action, counter)
      .setData(Uri.parse("welvovel-countdown://activity/${Uri.encode(activityId)}"))
      .putExtra(EXTRA_ACTIVITY_ID, activityId)

  /**
   * FLAG_UPDATE_CURRENT keeps the extras of an existing matching PendingIntent current.
   */
  private fun broadcast(context: Context, entry: Entry, action: String): PendingIntent =
    PendingIntent.getBroadcast(
      context, 0, actionIntent(context, entry.activityId, action),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

  private fun cancel(context: Context, entry: Entry) {
    notificationManager(context)?.cancel(NOTIFICATION_TAG, entry.notificationId)
    cancelTimeUp(context, entry)
  }

  /**
   * Clear countdown notifications that no stored counter owns, and the
   * time-up alarm of the given counter.
   */
  private fun cancelStray(context: Context, activityId: String) {
    // Runs under the caller's lock and reloads the stored entries. It cancels every
    // countdown-tagged notification whose id no stored entry owns, not only the one for
    // activityId.
    val manager = notificationManager(context) ?: return
    val live = loadLocked(prefs(context)).mapTo(mutableSetOf()) { it.notificationId }
    manager.activeNotifications
      .filter { it.tag == NOTIFICATION_TAG && it.id !in live }
      .forEach { manager.cancel(NOTIFICATION_TAG, it.id) }
    cancelAlarmIntent(context, activityId)
  }

  // endregion

  // region time-up alarm

  /** Arm an alarm at the end date that marks the counter as time's up. */
  private fun scheduleTimeUp(context: Context, entry: Entry) {
    // The old alarm is always cancelled first, so rescheduling replaces it. Only running, unpaused
    // counters get a new alarm.
    cancelTimeUp(context, entry)
    // only running counters need an alarm
    if (entry.pausedAtMs != null || entry.phase != PHASE_ACTIVE) return
    val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
    val operation = PendingIntent.getBroadcast(
      context, 0, actionIntent(context, entry.activityId, ACTION_TIME_UP),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // The delivery time is not exact. handleAction's ACTION_TIME_UP tolerance and the refresh loop
    // both cover a late or early alarm.
    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, entry.endMs, operation)
  }

  private fun cancelTimeUp(context: Context, entry: Entry) =
    cancelAlarmIntent(context, entry.activityId)

  private fun cancelAlarmIntent(context: Context, activityId: String) {
    val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
    // FLAG_NO_CREATE returns null when no alarm intent exists. Cancelling the PendingIntent as
    // well keeps later lookups from finding it.
    PendingIntent.getBroadcast(
      context, 0, actionIntent(context, activityId, ACTION_TIME_UP),
      PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
    )?.let {
      alarmManager.cancel(it)
      it.cancel()
    }
  }

  // endregion

  // region refresh

  private val refreshRunnable = Runnable {
    // The context is read when the task runs. A null context means no refresh has been scheduled
    // since process start.
    refreshContext?.let { refreshAll(it) }
  }

  @Volatile
  private var refreshContext: Context? = null

  private fun scheduleRefresh(context: Context, entries: List<Entry>, nowMs: Long) {
    mainHandler.removeCallbacks(refreshRunnable)
    val waiting = entries.filter { it.phase == PHASE_ACTIVE && it.pausedAtMs == null }
    if (waiting.isEmpty()) return
    // The application context is stored, so no Activity is held by the refresh.
    refreshContext = context.applicationContext
    // The delay is the time to the soonest end, clamped to between 1 s and 60 s. Example: an end
    // in 25 s gives 25,000; an end in 5 minutes gives 60,000; an end already past gives 1,000.
    val delayMs = waiting.minOf { it.endMs - nowMs }.coerceIn(1_000L, REFRESH_INTERVAL_MS)
    mainHandler.postDelayed(refreshRunnable, delayMs)
  }

  private fun refreshAll(context: Context) {
    val prefs = prefs(context)
    synchronized(lock) {
      val nowMs = System.currentTimeMillis()
      val entries = reconcileLocked(context, loadLocked(prefs), nowMs)
      for (index in entries.indices) {
        val entry = entries[index]
        if (entry.phase != PHASE_ACTIVE || entry.pausedAtMs != null) continue
        // With 500 ms of slack, a counter about to end flips now instead of waiting for another
        // tick of at least 1 s.
        val updated = if (entry.endMs <= nowMs + 500) {
          entry.copy(phase = PHASE_TIME_UP, postedAtMs = nowMs)
        } else {
          entry.copy(postedAtMs = nowMs)
        }
        if (updated.phase == PHASE_TIME_UP) cancelTimeUp(context, updated)
        entries[index] = updated
        // Every running counter is reposted on each tick so its progress bar advances.
        post(context, updated, nowMs) // repaint progress
      }
      saveLocked(prefs, entries)
      scheduleRefresh(context, entries, nowMs)
    }
  }

  // endregion

  // region persistence

  /**
   * Mark counters whose notification is gone as dismissed, and drop
   * dismissed records once they are old.
   */
  private fun reconcileLocked(context: Context, entries: List<Entry>, nowMs: Long): MutableList<Entry> {
    val activeIds = notificationManager(context)?.activeNotifications
      ?.filter { it.tag == NOTIFICATION_TAG }
      ?.mapTo(mutableSetOf()) { it.id }
      .orEmpty()
    // Dismissed records stay until the TTL runs out. A counter absent from the active
    // notifications after the grace period becomes dismissed and loses its alarm.
    return entries.mapNotNullTo(mutableListOf()) { entry ->
      if (entry.phase == PHASE_DISMISSED) {
        // kept for a day after the last change, then dropped
        return@mapNotNullTo if (nowMs - entry.postedAtMs < DISMISSED_TTL_MS) entry else null
      }
      if (entry.notificationId !in activeIds && nowMs - entry.postedAtMs > POST_GRACE_MS) {
        cancelTimeUp(context, entry)
        entry.copy(phase = PHASE_DISMISSED, postedAtMs = nowMs)
      } else entry
    }
  }

  private fun enqueueCompleteLocked(prefs: SharedPreferences, entry: Entry, nowMs: Long) {
    val commands = loadCommandsLocked(prefs).toMutableList()
    commands.add(
      JSONObject()
        .put("id", "android-complete-${UUID.randomUUID()}")
        .put("ownerId", entry.ownerId)
        .put("taskId", entry.taskId)
        .put("action", "complete")
        .put("createdAt", isoString(nowMs))
    )
    saveCommandsLocked(prefs, commands)
  }

  private fun loadCommandsLocked(prefs: SharedPreferences): List<JSONObject> {
    // Unreadable stored JSON is treated as an empty inbox.
    val array = runCatching { JSONArray(prefs.getString(KEY_COMMANDS, "[]")) }
      .getOrElse { JSONArray() }
    val nowMs = System.currentTimeMillis()
    return (0 until array.length())
      .mapNotNull { array.optJSONObject(it) }
      .filter { command ->
        val createdMs = parseIso(command.optString("createdAt"))
        createdMs != null &&
          nowMs - createdMs < COMMAND_TTL_MS &&
          command.optString("id").isNotEmpty() &&
          command.optString("taskId").isNotEmpty()
      }
  }

  private fun saveCommandsLocked(prefs: SharedPreferences, commands: List<JSONObject>) {
    val array = JSONArray()
    // takeLast keeps the newest 50. commit() writes synchronously, so the inbox is on disk when
    // the call returns.
    commands.takeLast(MAX_COMMANDS).forEach { array.put(it) }
    prefs.edit().putString(KEY_COMMANDS, array.toString()).commit()
  }

  private fun loadLocked(prefs: SharedPreferences): MutableList<Entry> {
    // Corrupt stored JSON yields an empty list, and invalid entries are skipped.
    val array = runCatching { JSONArray(prefs.getString(KEY_ACTIVITIES, "[]")) }
      .getOrElse { JSONArray() }
    return (0 until array.length()).mapNotNullTo(mutableListOf()) {
      array.optJSONObject(it)?.let(Entry::fromJson)
    }
  }

  private fun saveLocked(prefs: SharedPreferences, entries: List<Entry>) {
    val array = JSONArray()
    entries.forEach { array.put(it.toJson()) }
    // The list is written synchronously with commit(), as with the commands.
    prefs.edit().putString(KEY_ACTIVITIES, array.toString()).commit()
  }

  // endregion

  // region helpers

  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun notificationManager(context: Context): NotificationManager? =
    context.getSystemService(NotificationManager::class.java)

  /** Custom status-bar icon (drawable "notification_icon"), falling back to the app icon. */
  private fun smallIcon(context: Context): Int {
    // The id is resolved once and cached. A resource named notification_icon wins, and otherwise
    // the app icon is used.
    if (cachedIcon != 0) return cachedIcon
    val id = context.resources.getIdentifier(
      "notification_icon", "drawable", context.packageName
    )
    cachedIcon = if (id != 0) id else context.applicationInfo.icon
    return cachedIcon
  }

  /**
   * Returns null for a missing key, a JSON null or a blank value; any other value comes back
   * trimmed. optString turns numbers into their string form.
   */
  private fun text(json: JSONObject, key: String): String? =
    if (json.has(key) && !json.isNull(key)) json.optString(key).trim().takeIf { it.isNotEmpty() } else null

  internal fun parseIso(value: String?): Long? {
    val trimmed = value?.trim() ?: return null
    val match = isoPattern.matchEntire(trimmed) ?: return null
    val base = match.groupValues[1]
    // The fraction is padded or cut to milliseconds: ".5" becomes 500, ".123456" becomes 123, and
    // no fraction becomes 000.
    val fraction = match.groupValues[2].padEnd(3, '0').take(3)
    val tz = match.groupValues[3]
    return try {
      // With no offset, SimpleDateFormat uses the device's default time zone.
      if (tz.isEmpty()) {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).parse("$base.$fraction")?.time
      } else {
        // "+05:30" becomes "+0530", the form the Z pattern letter parses. A parse failure returns
        // null.
        val offset = if (tz == "Z") "+0000" else tz.replace(":", "")
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse("$base.$fraction$offset")?.time
      }
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Always UTC with a literal Z suffix, which parseIso reads back with the same milliseconds.
   */
  internal fun isoString(ms: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).run {
      timeZone = TimeZone.getTimeZone("UTC")
      format(Date(ms))
    }

  internal fun formatDuration(ms: Long): String {
    // Rounds up to whole seconds. 1 ms gives "0:01", 59,999 ms gives "1:00" and 3,600,000 ms gives
    // "1:00:00". Hours appear only when nonzero.
    val totalSec = (ms + 999) / 1000
    val hours = totalSec / 3600
    val minutes = (totalSec % 3600) / 60
    val seconds = totalSec % 60
    return if (hours > 0) "%d:%02d:%02d".format(Locale.US, hours, minutes, seconds)
    else "%d:%02d".format(Locale.US, minutes, seconds)
  }

  // endregion
}
