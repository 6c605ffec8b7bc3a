/*
 * Forwards a completed task's alarm cancellation to TaskAlarms.cancelCompletedTask.
 */
package expo.modules.timemindalarm

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal fun cancelCompletedTaskAlarm(
    context: Context,
    ownerId: String,
    taskId: String,
) {
    TaskAlarms.cancelCompletedTask(context, ownerId, taskId)
}

/**
 * Keeps the task alarms (plans, the sources already used and the missed alarms) in the app's
 * preferences and arms each pending plan's FIRE broadcast with AlarmManager. Every read-modify-write
 * of the store runs under [lock]; receivers and the service run their work on [executor].
 */
internal object TaskAlarms {
    const val ACTION_FIRE = "expo.modules.timemindalarm.FIRE"
    const val CHANNEL_ID = "task-alarms"
    // The code gives no snooze length; 10 minutes is chosen (see README).
    const val SNOOZE_MS = 10 * 60_000L
    private const val PREFS = "welvovel_task_alarms"
    private const val KEY_PLANS = "plans"
    private const val KEY_HISTORY = "history"
    private const val KEY_MISSED = "missed"

    private val lock = Any()
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Replaces the owner's plans with [desired], each reconciled with what is stored, and arms the pending ones. */
    fun set(context: Context, ownerId: String, desired: List<AlarmPlan>) {
        val now = System.currentTimeMillis()
        val (removed, kept) = synchronized(lock) {
            val store = load(context)
            val (mine, others) = store.plans.partition { it.ownerId == ownerId }
            val next = desired.map { plan -> store.history.reconcile(mine.firstOrNull { it.id == plan.id }, plan, now) }
            save(context, store.copy(plans = others + next, history = store.history.remember(mine + next, now)))
            mine.filter { old -> next.none { it.generation == old.generation } } to next
        }
        removed.forEach { disarm(context, it) }
        kept.filter { it.state == AlarmPlan.PENDING }.forEach { arm(context, it) }
        TaskAlarmService.refresh(context)
    }

    /** The owner's plans that are still pending or ringing. */
    fun list(context: Context, ownerId: String): List<AlarmPlan> = synchronized(lock) {
        load(context).plans.filter {
            it.ownerId == ownerId && (it.state == AlarmPlan.PENDING || it.state == AlarmPlan.RINGING)
        }
    }

    /** Removes and returns the owner's missed alarms; other owners' stay. */
    fun takeMissed(context: Context, ownerId: String): List<MissedAlarm> = synchronized(lock) {
        val store = load(context)
        val (taken, rest) = MissedAlarms.take(store.missed, ownerId)
        save(context, store.copy(missed = rest))
        taken
    }

    /** Moves the pending plan that the FIRE extras name to RINGING; null for a stale or unknown FIRE. */
    fun claimFire(context: Context, intent: Intent): AlarmPlan? = synchronized(lock) {
        val now = System.currentTimeMillis()
        val store = load(context)
        val plan = store.plans.firstOrNull { it.state == AlarmPlan.PENDING && matches(it, intent) } ?: return null
        val claimed = plan.copy(state = AlarmPlan.RINGING, ringStartedAtMs = now)
        val plans = store.plans.map { if (it === plan) claimed else it }
        save(context, store.copy(plans = plans, history = store.history.remember(plans, now)))
        claimed
    }

    fun ringing(context: Context, intent: Intent): AlarmPlan? = synchronized(lock) {
        load(context).plans.firstOrNull { it.state == AlarmPlan.RINGING && matches(it, intent) }
    }

    /** The stored plan with the same identity and generation while it still rings, with its latest text. */
    fun currentRinging(context: Context, plan: AlarmPlan): AlarmPlan? = synchronized(lock) {
        load(context).plans.firstOrNull {
            it.state == AlarmPlan.RINGING && it.sameSource(plan) && it.generation == plan.generation
        }
    }

    /**
     * Ends a ringing plan: stop consumes it, snooze re-arms its source SNOOZE_MS from now under a new
     * generation, a plan that failed to ring becomes FAILED and is recorded as missed.
     */
    fun dismiss(context: Context, plan: AlarmPlan, snooze: Boolean, failedToRing: Boolean = false) {
        val now = System.currentTimeMillis()
        val next = synchronized(lock) {
            val store = load(context)
            val stored = store.plans.firstOrNull {
                it.state == AlarmPlan.RINGING && it.sameSource(plan) && it.generation == plan.generation
            }
            if (stored == null) null else {
                val next = when {
                    snooze -> stored.copy(
                        fireAtMs = now + SNOOZE_MS,
                        generation = UUID.randomUUID().toString(),
                        state = AlarmPlan.PENDING,
                        snoozed = true,
                        ringStartedAtMs = 0,
                    )
                    failedToRing -> stored.copy(state = AlarmPlan.FAILED)
                    else -> stored.copy(state = AlarmPlan.CONSUMED)
                }
                val plans = store.plans.map { if (it === stored) next else it }
                val missed = if (failedToRing) MissedAlarms.merge(store.missed, listOf(MissedAlarm.of(stored)), now) else store.missed
                save(context, Store(plans, store.history.remember(plans, now), missed))
                next
            }
        }
        if (next?.state == AlarmPlan.PENDING) arm(context, next)
        context.getSystemService(NotificationManager::class.java)?.cancel(notificationTag(plan), 1)
        TaskAlarmService.refresh(context)
    }

    /**
     * Re-arms every pending plan after boot, an update, a clock change or an exact-alarm permission
     * change. Pending plans overdue past the grace period are dropped as failed (reported missed by
     * MissedAlarms.dropped); ringing plans no service holds are consumed (reported by silentClaim).
     * It never starts the service.
     */
    fun restore(context: Context) {
        val now = System.currentTimeMillis()
        val bootAtMs = now - SystemClock.elapsedRealtime()
        val shown = notificationsEnabled(context)
        val held = TaskAlarmService.ringingPlans().map { it.generation }.toSet()
        val pending = synchronized(lock) {
            val store = load(context)
            val left = store.plans.filter {
                it.state == AlarmPlan.RINGING && it.generation !in held &&
                    it.ringStartedAtMs !in now - StartupWakeLocks.TIMEOUT_MS..now
            }
            val after = store.plans.map {
                when {
                    it.state == AlarmPlan.PENDING && it.fireAtMs <= now - MissedAlarms.GRACE_MS -> it.copy(state = AlarmPlan.FAILED)
                    it in left -> it.copy(state = AlarmPlan.CONSUMED)
                    else -> it
                }
            }
            val added = MissedAlarms.dropped(store.plans, after, now, bootAtMs) +
                left.mapNotNull { MissedAlarms.silentClaim(it, now, shown) }
            save(context, Store(after, store.history.remember(after, now), MissedAlarms.merge(store.missed, added, now)))
            after.filter { it.state == AlarmPlan.PENDING }
        }
        pending.forEach { arm(context, it) }
    }

    /** Consumes the task's pending and ringing plans, so a later sync does not arm them again. */
    fun cancelCompletedTask(context: Context, ownerId: String, taskId: String) {
        val now = System.currentTimeMillis()
        val ended = synchronized(lock) {
            val store = load(context)
            val ended = store.plans.filter {
                it.ownerId == ownerId && it.taskId == taskId &&
                    (it.state == AlarmPlan.PENDING || it.state == AlarmPlan.RINGING)
            }
            val plans = store.plans.map { if (it in ended) it.copy(state = AlarmPlan.CONSUMED) else it }
            save(context, store.copy(plans = plans, history = store.history.remember(plans, now)))
            ended
        }
        ended.forEach {
            disarm(context, it)
            context.getSystemService(NotificationManager::class.java)?.cancel(notificationTag(it), 1)
        }
        TaskAlarmService.refresh(context)
    }

    /** High importance, silent (the service plays its own sound), shown on the lock screen. */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Task alarms", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
        )
    }

    /** Notifications allowed (POST_NOTIFICATIONS on 33+) and the alarm channel not blocked. */
    fun notificationsEnabled(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        if (!manager.areNotificationsEnabled()) return false
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = manager.getNotificationChannel(CHANNEL_ID)
            if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) return false
        }
        return true
    }

    fun notificationTag(plan: AlarmPlan): String = tag(plan.ownerId, plan.id, plan.sourceAtMs, plan.generation)

    private fun tag(ownerId: String?, id: String?, sourceAtMs: Long, generation: String?) =
        "welvovel-alarm:" + listOf(ownerId, id, sourceAtMs.toString(), generation).joinToString(":") { Uri.encode(it.orEmpty()) }

    fun fullScreenAllowed(context: Context): Boolean {
        val declared = try {
            context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions.orEmpty()
                .contains(Manifest.permission.USE_FULL_SCREEN_INTENT)
        } catch (_: Exception) {
            false
        }
        return fullScreenAlarmAllowed(Build.VERSION.SDK_INT, declared) {
            context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == true
        }
    }

    /** Opens TaskAlarmActivity on the plan; the full-screen and content-tap intents stay distinct. */
    fun screen(context: Context, plan: AlarmPlan, fullScreen: Boolean): PendingIntent =
        PendingIntent.getActivity(
            context,
            if (fullScreen) 1 else 0,
            extras(Intent(context, TaskAlarmActivity::class.java), plan)
                .setData(uri(if (fullScreen) "full-screen" else "screen", plan))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    fun operation(context: Context, plan: AlarmPlan, action: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            intent(context, plan, action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /** Explicit, since the receiver is not exported; the data keeps each plan's and action's PendingIntent apart. */
    fun intent(context: Context, plan: AlarmPlan, action: String): Intent =
        extras(Intent(context, TaskAlarmReceiver::class.java), plan)
            .setAction(action)
            .setData(uri(action.substringAfterLast('.').lowercase(), plan))

    /** Same four fields as TaskAlarmService.stopMatching. */
    fun matches(plan: AlarmPlan, intent: Intent): Boolean =
        plan.ownerId == intent.getStringExtra("ownerId") &&
            plan.id == intent.getStringExtra("id") &&
            plan.sourceAtMs == intent.getLongExtra("sourceAtMs", -1L) &&
            plan.generation == intent.getStringExtra("generation")

    fun cancelStaleNotification(context: Context, intent: Intent) {
        context.getSystemService(NotificationManager::class.java)?.cancel(
            tag(
                intent.getStringExtra("ownerId"),
                intent.getStringExtra("id"),
                intent.getLongExtra("sourceAtMs", -1L),
                intent.getStringExtra("generation"),
            ),
            1,
        )
    }

    /** Opened when the upcoming alarm is tapped before it rings: the app, through its launch intent. */
    private fun show(context: Context): PendingIntent? =
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

    /** An exact alarm clock where exact alarms are allowed; otherwise the closest inexact one. */
    private fun arm(context: Context, plan: AlarmPlan) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val fire = operation(context, plan, ACTION_FIRE)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()) {
            alarms.setAlarmClock(AlarmManager.AlarmClockInfo(plan.fireAtMs, show(context)), fire)
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, plan.fireAtMs, fire)
        }
    }

    private fun disarm(context: Context, plan: AlarmPlan) {
        val fire = operation(context, plan, ACTION_FIRE)
        context.getSystemService(AlarmManager::class.java)?.cancel(fire)
        fire.cancel()
    }

    private fun extras(intent: Intent, plan: AlarmPlan): Intent = intent
        .putExtra("ownerId", plan.ownerId)
        .putExtra("id", plan.id)
        .putExtra("taskId", plan.taskId)
        .putExtra("sourceAtMs", plan.sourceAtMs)
        .putExtra("generation", plan.generation)

    private fun uri(kind: String, plan: AlarmPlan): Uri =
        Uri.parse("welvovel-alarm://$kind/" + Uri.encode(notificationTag(plan)))

    private data class Store(
        val plans: List<AlarmPlan>,
        val history: AlarmSourceHistory,
        val missed: List<MissedAlarm>,
    )

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Entries that no longer pass AlarmPlan's or MissedAlarm's checks are left out.
    private fun load(context: Context): Store {
        val prefs = prefs(context)
        fun array(key: String) = try { JSONArray(prefs.getString(key, "[]")) } catch (_: Exception) { JSONArray() }
        fun <T> JSONArray.items(read: (JSONObject) -> T): List<T> =
            (0 until length()).mapNotNull { i -> try { read(getJSONObject(i)) } catch (_: Exception) { null } }
        return Store(
            plans = array(KEY_PLANS).items(AlarmPlan::fromJson),
            history = AlarmSourceHistory(
                array(KEY_HISTORY).items { AlarmSource(it.getString("taskId"), it.getLong("sourceAtMs")) }.toSet(),
            ),
            missed = array(KEY_MISSED).items { json -> MissedAlarm.fromMap(json.keys().asSequence().associateWith { json.get(it) }) },
        )
    }

    // Commits synchronously and throws when the commit fails, so callers see the failure.
    private fun save(context: Context, store: Store) {
        val plans = JSONArray().apply { store.plans.forEach { put(it.toJson()) } }
        val history = JSONArray().apply {
            store.history.sources.forEach { put(JSONObject().put("taskId", it.taskId).put("sourceAtMs", it.sourceAtMs)) }
        }
        val missed = JSONArray().apply { store.missed.forEach { put(JSONObject(it.toMap())) } }
        check(
            prefs(context).edit()
                .putString(KEY_PLANS, plans.toString())
                .putString(KEY_HISTORY, history.toString())
                .putString(KEY_MISSED, missed.toString())
                .commit(),
        ) { "Unable to save task alarms" }
    }
}
