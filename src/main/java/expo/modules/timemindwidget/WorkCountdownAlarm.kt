/*
 * Schedules the countdown widget's next refresh broadcast. WorkCountdown.status supplies the phase
 * and next change. redrawAt picks the earliest of that boundary, the HOUR_MS-before-end mark and
 * the 15-minute progress tick, and schedule hands it to WidgetRefreshScheduler. The fixed request
 * code and action identify a single pending broadcast, so scheduling replaces it and cancel
 * removes it.
 */
package expo.modules.timemindwidget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * 为倒计时组件排程下一次重绘闹钟（状态边界或进度刻，取先到者）。
 *
 * 闹钟比真实边界晚 [DELAY_MS] 触发，确保重绘时边界已过。
 */
object WorkCountdownAlarm {

    /**
     * Together with the receiver class and action, it identifies the one PendingIntent that
     * schedule replaces and cancel finds.
     */
    private const val REQUEST_CODE = 3
    private const val DELAY_MS = 250L

    /** 边界闹钟允许的误差窗口。 */
    const val INEXACT_WINDOW_MS = 60_000L

    /** 上班期间进度的重绘间隔。 */
    const val PROGRESS_REDRAW_MS = 15 * 60_000L

    /** 下一次状态变化的重绘时刻（含 DELAY_MS）；上班时下班前一小时也算一次边界。 */
    internal fun boundaryAt(status: WorkCountdownStatus, now: Long): Long {
        val boundary = status.nextChange + DELAY_MS
        // Only while working, and only if the result is still ahead: the shift end minus HOUR_MS
        // plus the delay; it replaces the boundary only when earlier.
        val hourBeforeOff = status.shift
            ?.takeIf { status.phase == WorkPhase.WORKING }
            ?.let { it.end - WorkCountdownWidget.HOUR_MS + DELAY_MS }
            ?.takeIf { it > now }
        return if (hourBeforeOff != null && hourBeforeOff < boundary) hourBeforeOff else boundary
    }

    /** 班次开始后每隔 [PROGRESS_REDRAW_MS] 的下一个重绘时刻；不在上班则 null。 */
    internal fun progressTickAt(status: WorkCountdownStatus, now: Long): Long? {
        val shift = status.shift?.takeIf { status.phase == WorkPhase.WORKING } ?: return null
        // Example: a 09:00 shift at now = 09:20 gives floorDiv(20 min - 250 ms, 15 min) + 1 = 2,
        // so the tick is 09:30 plus 250 ms; subtracting DELAY_MS makes a redraw firing at a tick
        // schedule the next tick, not the same one.
        val n = Math.floorDiv(now - DELAY_MS - shift.start, PROGRESS_REDRAW_MS) + 1
        return shift.start + n * PROGRESS_REDRAW_MS + DELAY_MS
    }

    /** 最早一项重绘：真实边界 vs 进度刻取先到者。 */
    internal fun redrawAt(status: WorkCountdownStatus, now: Long): Long {
        val boundary = boundaryAt(status, now)
        val progress = progressTickAt(status, now)
        return if (progress != null && progress < boundary) progress else boundary
    }

    fun schedule(context: Context, alarms: AlarmManager, state: WidgetState, now: Long) {
        val settings = state.workCountdown
        // Without settings or an owner id, or with no countdown widgets placed, any pending alarm
        // is cancelled instead.
        if (settings == null || state.ownerId.isEmpty()) {
            cancel(context, alarms)
            return
        }
        val widgets = checkNotNull(AppWidgetManager.getInstance(context))
            .getAppWidgetIds(ComponentName(context, WorkCountdownWidgetProvider::class.java))
        if (widgets.isEmpty()) {
            cancel(context, alarms)
            return
        }
        val at = redrawAt(WorkCountdown.status(settings, now), now)
        WidgetRefreshScheduler.setBoundary(alarms, at, now, checkNotNull(intent(context, create = true)), INEXACT_WINDOW_MS)
    }

    fun cancel(context: Context, alarms: AlarmManager) {
        // FLAG_NO_CREATE yields null when no matching broadcast exists, leaving nothing to cancel.
        val pending = intent(context, create = false) ?: return
        alarms.cancel(pending)
        // Cancelling the PendingIntent too means a later FLAG_NO_CREATE lookup finds nothing.
        pending.cancel()
    }

    private fun intent(context: Context, create: Boolean): PendingIntent? {
        val intent = Intent(context, WidgetActionReceiver::class.java)
            .setAction(WelvoVelWidgetRenderer.ACTION_REFRESH)
        // FLAG_UPDATE_CURRENT reuses the matching PendingIntent and replaces its extras.
        val flag = if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flag or PendingIntent.FLAG_IMMUTABLE)
    }
}
