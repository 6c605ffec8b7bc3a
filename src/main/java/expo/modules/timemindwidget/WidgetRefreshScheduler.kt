/*
 * Keeps two alarms in step with the widgets: a wall-clock boundary alarm that refreshes at the
 * next relevant time, and an elapsed-realtime retry alarm with bounded backoff for when
 * publication or boundary arming fails. schedule wires AlarmManager and a SharedPreferences store
 * into reconcile, which works only through callbacks, so its decisions don't depend on Android.
 * The retry count and due time persist between calls and are cleared once installed widgets
 * publish and the boundary arms. Both alarms broadcast to WidgetActionReceiver under different
 * request codes and actions, so each can be cancelled on its own.
 */
package expo.modules.timemindwidget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

/**
 * Keeps the widget boundary alarm and the bounded recovery retry alarm in
 * line with the installed widgets.
 */
internal object WidgetRefreshScheduler {
    /**
     * attempts counts the delays already used; atElapsed is the elapsedRealtime due time of the
     * pending retry, 0 when none is pending.
     */
    internal data class RetryState(val attempts: Int = 0, val atElapsed: Long = 0)
    /**
     * A null atElapsed means no retry alarm should be armed.
     */
    internal data class RetryPlan(val state: RetryState, val atElapsed: Long?)
    private const val TAG = "WelvoVelWidget"
    private const val PREFS = "welvovel_widget_refresh_v1"
    private const val KEY_ATTEMPTS = "attempts"
    private const val KEY_RETRY_AT = "retryAtElapsed"
    internal const val ACTION_RETRY = "expo.modules.timemindwidget.action.RETRY"
    /**
     * Ten minutes; used both as the inexact window length and in the test that decides whether a
     * window fits.
     */
    internal const val BOUNDARY_WINDOW_MS = 10L * 60_000L
    /**
     * Delays of 1, 5 and 15 minutes, indexed by attempts already made, so at most three retries
     * are scheduled.
     */
    private val retryDelays = longArrayOf(60_000L, 5 * 60_000L, 15 * 60_000L)
    /**
     * Shared by schedule and resetRecovery so the stored retry state is never read and rewritten
     * by two callers at once.
     */
    private val lock = Any()

    // Bounded backoff: a pending retry is kept, and once every delay has been
    // used no further retry time is returned.
    internal fun nextRetry(state: RetryState, nowElapsed: Long): RetryPlan {
        // Clamping keeps an out-of-range count read from storage from indexing outside
        // retryDelays.
        val attempts = state.attempts.coerceIn(0, retryDelays.size)
        // A retry still in the future is kept as is, so repeated reconciles don't push recovery
        // later; e.g. state (1, 70_000) at now 30_000 stays due at 70_000.
        if (state.atElapsed > nowElapsed && attempts > 0) {
            return RetryPlan(RetryState(attempts, state.atElapsed), state.atElapsed)
        }
        // Example: attempts 1 at now 100_000 gives a retry at 400_000 with attempts 2; at attempts
        // 3 the time is zeroed and no retry is returned.
        if (attempts >= retryDelays.size) return RetryPlan(RetryState(attempts, 0), null)
        val at = nowElapsed + retryDelays[attempts]
        return RetryPlan(RetryState(attempts + 1, at), at)
    }

    // Exact when allowed; otherwise a window, or a plain set when the boundary
    // is too close for the default window.
    internal fun armBoundary(
        exactAllowed: Boolean,
        at: Long,
        now: Long,
        setExact: () -> Unit,
        setWindow: (Long) -> Unit,
        set: () -> Unit,
        /** Fixed window length; null picks one from the distance to the boundary. */
        fixedWindowMs: Long? = null,
    ) {
        // Returning right after setExact skips the fallbacks; a SecurityException drops through to
        // them instead.
        if (exactAllowed) {
            try {
                setExact(); return
            } catch (error: SecurityException) {
                // Exact alarm permission may be missing; fall back below.
            }
        }
        if (fixedWindowMs != null) setWindow(fixedWindowMs)
        else if ((at - now) * 3 / 4 > BOUNDARY_WINDOW_MS) {
            setWindow(BOUNDARY_WINDOW_MS)
        } else {
            set()
        }
    }

    /**
     * Turns a step's outcome into a boolean and reports any exception to onFailure, so one failing
     * step never stops the steps after it.
     */
    private fun reconcileStep(onFailure: (Exception) -> Unit, step: () -> Unit) =
        try {
            step(); true
        } catch (error: Exception) {
            onFailure(error); false
        }

    /**
     * Cancels everything when no widget is present. Otherwise arms the boundary
     * and clears recovery only when the widgets are installed, publication
     * succeeded and the boundary was armed; else the next retry is scheduled.
     * Returns true only when nothing is left to recover.
     */
    internal fun reconcile(
        presence: WidgetPresence,
        publicationSucceeded: Boolean,
        nowElapsed: Long,
        readRetry: () -> RetryState,
        writeRetry: (RetryState) -> Unit,
        scheduleBoundary: () -> Unit,
        cancelBoundary: () -> Unit,
        scheduleRetry: (Long) -> Unit,
        cancelRetry: () -> Unit,
        onFailure: (Exception) -> Unit,
    ): Boolean {
        // With no widgets, all three cleanup steps run even if an earlier one fails, and the
        // result is true only if all of them succeed.
        if (presence == WidgetPresence.NONE) {
            val cancelledBoundary = reconcileStep(onFailure, cancelBoundary)
            val cancelledRetry = reconcileStep(onFailure, cancelRetry)
            val clearedState = reconcileStep(onFailure) { writeRetry(RetryState()) }
            return cancelledBoundary && cancelledRetry && clearedState
        }
        // The boundary is armed even when publication failed or widgets are not fully installed,
        // so they keep ticking while recovery is pending.
        val scheduledBoundary = reconcileStep(onFailure, scheduleBoundary)
        if (presence == WidgetPresence.INSTALLED && publicationSucceeded && scheduledBoundary) {
            val clearedAlarm = reconcileStep(onFailure, cancelRetry)
            val clearedState = reconcileStep(onFailure) { writeRetry(RetryState()) }
            return clearedAlarm && clearedState
        }
        // Any failure in this block goes to onFailure; the result is false either way, because
        // recovery is still outstanding.
        reconcileStep(onFailure) {
            val plan = nextRetry(readRetry(), nowElapsed)
            val retryAt = plan.atElapsed
            // Once the backoff is used up, any leftover retry alarm is cancelled rather than left
            // to fire.
            if (retryAt != null) scheduleRetry(retryAt) else cancelRetry()
            try {
                writeRetry(plan.state)
            } catch (error: Exception) {
                // If the new state cannot be saved, the retry just armed is cancelled so no alarm
                // runs on an unrecorded count, and the rethrow lets reconcileStep report the
                // failure.
                if (retryAt != null) reconcileStep(onFailure, cancelRetry)
                throw error
            }
        }
        return false
    }

    fun schedule(
        context: Context,
        presence: WidgetPresence,
        publicationSucceeded: Boolean,
        now: Long,
    ): Boolean {
        // Any exception here, including a missing alarm service, is logged and turned into false,
        // so the caller treats it as unrecovered.
        synchronized(lock) {
            return try {
                val alarms = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                    ?: throw IllegalStateException("Widget alarm service unavailable")
                // writeRetry uses commit rather than apply, so a failed write surfaces through
                // check as an exception that reconcile can act on.
                val store = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                reconcile(
                    presence = presence,
                    publicationSucceeded = publicationSucceeded,
                    nowElapsed = SystemClock.elapsedRealtime(),
                    readRetry = {
                        RetryState(store.getInt(KEY_ATTEMPTS, 0), store.getLong(KEY_RETRY_AT, 0))
                    },
                    writeRetry = { retry ->
                        check(
                            store.edit()
                                .putInt(KEY_ATTEMPTS, retry.attempts)
                                .putLong(KEY_RETRY_AT, retry.atElapsed)
                                .commit(),
                        ) { "Unable to save widget recovery state" }
                    },
                    scheduleBoundary = {
                        // Tick at the nearest of the task, life-age, parcel,
                        // keepalive and streak-risk boundaries.
                        val stateRead = runCatching { WidgetStore.read(context) }
                        val state = stateRead.getOrNull()
                        // Whether today's mission is already done, keyed by the
                        // same time as the boundary.
                        val missionDoneToday = run {
                            // The day key comes from the wall-clock now, the same time the
                            // boundary candidates use, not from elapsedRealtime.
                            val dayKey = WidgetCalendar.dateKey(now)
                            // Today's mission counts as done when a task completed today, a
                            // completion for today is queued, or the streak record for today is
                            // marked done.
                            state != null && (WidgetSchedule.today(state.tasks, now).completed > 0 ||
                                dayKey in state.queuedCompletionDays ||
                                state.xiaoshiStreak?.let { it.day == dayKey && it.done } == true)
                        }
                        val boundary = minOf(
                            WidgetSchedule.nextBoundary(state?.tasks ?: emptyList(), now),
                            LifeAgeWidget.nextRefresh(context, state, now),
                            ParcelWidgetRules.nextRefresh(state?.parcels, now) ?: Long.MAX_VALUE,
                            // Keepalive tick while the line has content.
                            if (state?.xiaoshi?.isEmpty == false)
                                WidgetXiaoShiLine.nextBoundary(now) else Long.MAX_VALUE,
                            XiaoShiWidget.streakRiskBoundary(
                                state?.xiaoshiLive,
                                missionDoneToday,
                                now,
                            ),
                        )
                        setBoundary(alarms, boundary, now, alarmIntent(context, retry = false, create = true)!!)
                        // Fails the step when the state could not be read.
                        WorkCountdownAlarm.schedule(
                            context, alarms, stateRead.getOrThrow(), now,
                        )
                    },
                    cancelBoundary = {
                        cancel(context, alarms, retry = false)
                        WorkCountdownAlarm.cancel(context, alarms)
                    },
                    scheduleRetry = { retryAt ->
                        alarms.set(
                            AlarmManager.ELAPSED_REALTIME,
                            retryAt,
                            alarmIntent(context, retry = true, create = true)!!,
                        )
                    },
                    cancelRetry = { cancel(context, alarms, retry = true) },
                    onFailure = { error -> Log.w(TAG, "Failed to schedule widget refresh", error) },
                )
            } catch (error: Exception) {
                Log.w(TAG, "Failed to access widget refresh scheduler", error); false
            }
        }
    }

    /**
     * Commits synchronously and throws IllegalStateException through check when the commit fails,
     * so callers see a failed reset.
     */
    fun resetRecovery(context: Context) {
        synchronized(lock) {
            check(
                context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().remove(KEY_ATTEMPTS).remove(KEY_RETRY_AT).commit(),
            ) { "Unable to reset widget recovery state" }
        }
    }

    internal fun setBoundary(
        alarms: AlarmManager,
        at: Long,
        now: Long,
        intent: PendingIntent,
        /** Fixed window length passed on to [armBoundary]; null by default. */
        fixedWindowMs: Long? = null,
    ) {
        // Exact alarms are always allowed below Android S; from S on they depend on
        // canScheduleExactAlarms. All three paths use RTC, so the alarm does not wake the device.
        armBoundary(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms(),
            at, now,
            setExact = {
                alarms.setExact(AlarmManager.RTC, at, intent)
            },
            setWindow = { window -> alarms.setWindow(AlarmManager.RTC, at, window, intent) },
            set = { alarms.set(AlarmManager.RTC, at, intent) },
            fixedWindowMs = fixedWindowMs,
        )
    }

    /**
     * With create false, FLAG_NO_CREATE makes the lookup return null when no matching intent
     * exists; request codes 1 and 2 with different actions keep the refresh and retry intents
     * apart.
     */
    private fun alarmIntent(context: Context, retry: Boolean, create: Boolean): PendingIntent? {
        val flags =
            (if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE) or
                PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(
            context, if (retry) 2 else 1,
            Intent(context, WidgetActionReceiver::class.java)
                .setAction(if (retry) ACTION_RETRY else WelvoVelWidgetRenderer.ACTION_REFRESH),
            flags,
        )
    }

    /**
     * Cancelling the PendingIntent as well as the alarm means later NO_CREATE lookups return null
     * until it is created again.
     */
    private fun cancel(context: Context, alarms: AlarmManager, retry: Boolean) {
        alarmIntent(context, retry, create = false)?.let {
            alarms.cancel(it)
            it.cancel()
        }
    }

}
