/*
 * Rings task alarms from a foreground service: start intents are resolved by TaskAlarms into an
 * AlarmPlan, kept in an insertion-ordered map keyed by generation, and given a ten-minute timeout.
 * The oldest ringing plan owns the foreground notification, later ones get their own tagged
 * notifications, and when the owner leaves the next one is promoted. Sound is shared by all plans:
 * vibration plus a looping MediaPlayer that walks a list of fallback URIs, ending in a repeating
 * ToneGenerator beep, all gated by audio focus. A five-second monitor and the companion's refresh
 * and stopMatching re-check or remove plans on the main-thread handler, and the last removal stops
 * sound, releases the wake lock and stops the service.
 */
package expo.modules.timemindalarm

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore
import android.provider.Settings
import android.text.format.DateFormat
import java.util.Date

/**
 * Lifecycle callbacks run on the main thread, and the handler, the focus listener and the
 * companion helpers post their work to the same looper, so the maps and sound fields are changed
 * from that one thread.
 */
internal class TaskAlarmService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Order matters: the first key is the plan shown under the foreground notification.
     */
    private val active = linkedMapOf<String, AlarmPlan>()
    /**
     * Pending auto-dismiss runnables per generation, cancelled in remove so a plan stopped early
     * is not dismissed again when its ten minutes pass.
     */
    private val timeouts = mutableMapOf<String, Runnable>()
    // Re-checks the ringing alarms every few seconds while any are active.
    private val monitor = object : Runnable {
        // Reposts itself only while plans remain; onStartCommand cancels and reposts it for each
        // new plan, so only one chain runs.
        override fun run() {
            prune()
            if (active.isNotEmpty()) handler.postDelayed(this, 5_000)
        }
    }
    /**
     * Created once with reference counting off, so each new plan's acquire replaces the previous
     * timeout instead of stacking holds.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var tone: ToneGenerator? = null
    private var vibrator: Vibrator? = null
    /**
     * Set once startForeground succeeds, so the no-plan path does not post a placeholder over a
     * live alarm and prune only calls stopForeground when needed.
     */
    private var foreground = false
    private var player: MediaPlayer? = null
    /**
     * True only after the current player finishes preparing; start and pause are skipped before
     * that.
     */
    private var playerPrepared = false
    private var sources: SoundFallback<Uri>? = null
    private var focus: AudioFocusRequest? = null
    private var hasAudioFocus = false
    /**
     * Set by startSound and cleared by stopSound, so later plans join the sound already playing
     * instead of restarting it.
     */
    private var soundActive = false
    private val toneLoop = object : Runnable {
        override fun run() {
            val generator = tone ?: return
            if (active.isEmpty()) return
            // Without focus this beat is skipped but the loop keeps running, so beeping resumes
            // once hasAudioFocus is set again. Worked: a 700 ms tone every 1,400 ms sounds half
            // the time.
            if (hasAudioFocus) {
                try { generator.startTone(ToneGenerator.TONE_CDMA_HIGH_L, TONE_ON_MS) } catch (_: Exception) {}
            }
            handler.postDelayed(this, TONE_PERIOD_MS)
        }
    }
    private val audioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    /**
     * Callbacks are posted so they run in order with other state changes. A permanent loss
     * triggers a new focus request and plays only if it is granted, a gain resumes, a transient
     * loss pauses, and other changes are ignored.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        handler.post {
            when (change) {
                AudioManager.AUDIOFOCUS_LOSS -> if (active.isNotEmpty()) resumeWhenAllowed(requestFocus())
                AudioManager.AUDIOFOCUS_GAIN -> if (active.isNotEmpty()) resumeWhenAllowed(true)
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    hasAudioFocus = false
                    try { if (playerPrepared) player?.pause() } catch (_: Exception) {}
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        current = this
        TaskAlarms.ensureChannel(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The token is released in the finally block on every exit, including the early returns.
        val handoff = intent?.getStringExtra(StartupWakeLocks.EXTRA_TOKEN)
        try {
            val plan = intent?.let { TaskAlarms.ringing(this, it) }
            // A missing plan and disabled notifications both lead here; a plan that did resolve is
            // still dismissed in the background.
            if (plan == null || !TaskAlarms.notificationsEnabled(this)) {
                plan?.let { dismissAsync(it) }
                // Enters the foreground with a placeholder before stopping, skipped when an alarm
                // notification already holds the foreground slot.
                if (!foreground) {
                    try { startForeground(FOREGROUND_ID, emptyNotification()) } catch (_: Exception) {}
                }
                // prune also drops plans that went stale and stops the service when none remain.
                prune()
                if (active.isEmpty()) stopSelf()
                return START_NOT_STICKY
            }
            // A repeated start for a generation already ringing changes nothing.
            if (active.containsKey(plan.generation)) return START_NOT_STICKY
            try {
                // Only the first plan of a session is promoted; if promotion throws, the plan is
                // dismissed with failedToRing and never added to active.
                if (active.isEmpty()) {
                    val first = notification(plan)
                    try {
                        promote(first)
                    } catch (_: Exception) {
                        dismissAsync(plan, failedToRing = true)
                        stopSelf()
                        return START_NOT_STICKY
                    }
                }
                active[plan.generation] = plan
                if (wakeLock == null) wakeLock = getSystemService(PowerManager::class.java)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WelvoVel:TaskAlarm")
                    .apply { setReferenceCounted(false) }
                // Worked: 10 × 60,000 + 30,000 = 630,000 ms, thirty seconds past the per-plan
                // timeout, so the lock outlasts the auto-dismiss.
                wakeLock?.acquire(10 * 60_000L + 30_000L)
                // Plans after the first get their own notification under their tag and id 1; the
                // first is already shown through promote.
                if (active.keys.first() != plan.generation) {
                    getSystemService(NotificationManager::class.java).notify(
                        TaskAlarms.notificationTag(plan),
                        1,
                        notification(plan),
                    )
                }
                val timeout = Runnable {
                    remove(plan.generation)
                    dismissAsync(plan)
                }
                timeouts[plan.generation] = timeout
                handler.postDelayed(timeout, 10 * 60_000L)
                handler.removeCallbacks(monitor)
                handler.postDelayed(monitor, 5_000)
                // Sound is global to the service: only the first plan of a session starts it.
                if (!soundActive) startSound()
            } catch (_: Exception) {
                remove(plan.generation)
                dismissAsync(plan)
                if (active.isEmpty()) stopSelf()
            }
            return START_NOT_STICKY
        } finally {
            StartupWakeLocks.release(handoff)
        }
    }

    /**
     * Builds a private version with the plan's title and a public version showing only the fixed
     * title, which the system shows instead on a secure lock screen.
     */
    private fun notification(plan: AlarmPlan): Notification {
        // A formatting failure leaves this empty, and the content text then falls back to
        // "WelvoVel".
        val scheduled = try {
            DateFormat.getTimeFormat(this).format(Date(plan.fireAtMs))
        } catch (_: Exception) {
            ""
        }
        val fullScreenAllowed = TaskAlarms.fullScreenAllowed(this)
        val hidden = notificationControls(scheduled, plan, "WelvoVel")
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .build()
        val visible = notificationControls(scheduled, plan, plan.title)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(hidden)
        if (fullScreenAllowed) {
            visible.setFullScreenIntent(TaskAlarms.screen(this, plan, true), true)
        }
        // From Android 12 the system may defer a foreground-service notification; this asks for it
        // to be shown at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            visible.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }
        return visible.build()
    }

    /**
     * Shared by both notification versions, which differ only in title and visibility. Stop,
     * snooze and swipe each go through TaskAlarms.operation with an action string.
     */
    private fun notificationControls(scheduled: String, plan: AlarmPlan, visibleTitle: String): Notification.Builder {
        return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, TaskAlarms.CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }).setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(visibleTitle)
            .setContentText(scheduled.ifBlank { "WelvoVel" })
            .setContentIntent(TaskAlarms.screen(this, plan, false))
            .setCategory(Notification.CATEGORY_ALARM)
            .setPriority(Notification.PRIORITY_MAX)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setGroup(TaskAlarms.notificationTag(plan))
            .setColor(ALARM_COLOR)
            .setColorized(true)
            .addAction(Notification.Action.Builder(
                android.R.drawable.ic_menu_close_clear_cancel,
                plan.stopLabel,
                TaskAlarms.operation(this, plan, "expo.modules.timemindalarm.STOP"),
            ).build())
            .addAction(Notification.Action.Builder(
                android.R.drawable.ic_lock_idle_alarm,
                plan.snoozeLabel,
                TaskAlarms.operation(this, plan, "expo.modules.timemindalarm.SNOOZE"),
            ).build())
            // A swipe behaves like pressing Stop.
            .setDeleteIntent(TaskAlarms.operation(this, plan, "expo.modules.timemindalarm.STOP"))
    }

    /**
     * Placeholder used only to enter the foreground when no plan will ring.
     */
    private fun emptyNotification(): Notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder(this, TaskAlarms.CHANNEL_ID)
    } else {
        @Suppress("DEPRECATION")
        Notification.Builder(this)
    }).setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
        .setContentTitle("WelvoVel")
        .setCategory(Notification.CATEGORY_ALARM)
        .setOnlyAlertOnce(true)
        .build()

    /**
     * Each call replaces the notification under FOREGROUND_ID, which is how remove and prune hand
     * the slot to another plan. It can throw; onStartCommand catches that for the first plan.
     */
    private fun promote(controls: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                FOREGROUND_ID,
                controls,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            )
        } else {
            startForeground(FOREGROUND_ID, controls)
        }
        foreground = true
    }

    /**
     * Vibration starts first and does not depend on audio focus; playNextSource then tries the
     * sources in the order listed.
     */
    private fun startSound() {
        soundActive = true
        startVibration()
        hasAudioFocus = requestFocus()
        val defaultAlarm = try { RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM) } catch (_: Exception) { null }
        // Fallback order: the settings alarm alias, the resolved default alarm, the first internal
        // alarm file, then the ringtone and notification defaults; lookups that failed hand null
        // to alarmSoundSources.
        sources = SoundFallback(
            alarmSoundSources(
                Settings.System.DEFAULT_ALARM_ALERT_URI,
                defaultAlarm,
                systemAlarmSound(),
                Settings.System.DEFAULT_RINGTONE_URI,
                Settings.System.DEFAULT_NOTIFICATION_URI,
            )
        )
        playNextSource()
    }

    /**
     * Returns whether sound may play now. A missing AudioManager or an exception counts as
     * allowed, so a focus failure does not keep the alarm silent.
     */
    private fun requestFocus(): Boolean {
        val manager = getSystemService(AudioManager::class.java) ?: return true
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // One request is built and reused, so re-requests after a loss and the final
                // abandon refer to the same object.
                val request = focus ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build()
                    .also { focus = it }
                // With delayed gain accepted, a later AUDIOFOCUS_GAIN callback resumes playback
                // through resumeWhenAllowed.
                shouldPlayImmediately(manager.requestAudioFocus(request), AudioManager.AUDIOFOCUS_REQUEST_DELAYED)
            } else {
                // Before Android 8 the request result is ignored and playback is allowed.
                @Suppress("DEPRECATION")
                manager.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_ALARM,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                )
                true
            }
        } catch (_: Exception) {
            true
        }
    }

    /**
     * Records focus for the tone loop and the prepared listener, and only touches the player once
     * it is prepared.
     */
    private fun resumeWhenAllowed(allowed: Boolean) {
        hasAudioFocus = allowed
        try {
            if (playerPrepared) {
                if (allowed) player?.start() else player?.pause()
            }
        } catch (_: Exception) {}
    }

    /**
     * Returns the first internal audio file flagged as an alarm, sorted by title, or null when
     * none exists or the query fails.
     */
    private fun systemAlarmSound(): Uri? = try {
        contentResolver.query(
            MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Audio.Media._ID),
            MediaStore.Audio.Media.IS_ALARM + " != 0",
            null,
            MediaStore.Audio.Media.TITLE + " ASC",
        )?.use { cursor ->
            if (cursor.moveToFirst()) ContentUris.withAppendedId(
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                cursor.getLong(0),
            ) else null
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Each call discards the current player and tries the next source. Preparation is
     * asynchronous: the prepared listener starts playback if focus is held, and any failure moves
     * on through retryNextSource. When sources run out, the tone loop takes over.
     */
    private fun playNextSource() {
        releasePlayer()
        if (!soundActive || active.isEmpty()) return
        val source = sources?.next()
        if (source == null) {
            startTone()
            return
        }
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        try {
            mediaPlayer.setAudioAttributes(audioAttributes)
            mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
            mediaPlayer.isLooping = true
            mediaPlayer.setOnPreparedListener { prepared ->
                if (player !== prepared) return@setOnPreparedListener
                playerPrepared = true
                // Without focus the player stays prepared but silent until resumeWhenAllowed
                // starts it.
                if (active.isNotEmpty() && hasAudioFocus) {
                    try { prepared.start() } catch (_: Exception) { retryNextSource(prepared) }
                }
            }
            mediaPlayer.setOnErrorListener { failed, _, _ ->
                retryNextSource(failed)
                // Returning true marks the error handled, so MediaPlayer does not go on to call a
                // completion listener.
                true
            }
            mediaPlayer.setDataSource(this, source)
            mediaPlayer.prepareAsync()
        } catch (_: Exception) {
            retryNextSource(mediaPlayer)
        }
    }

    /**
     * Posting moves the advance out of the player's callback, and the identity check lets several
     * failures of one player advance only once.
     */
    private fun retryNextSource(failed: MediaPlayer) {
        handler.post {
            if (player === failed) playNextSource()
        }
    }

    /**
     * Clears the fields before release so callbacks from the old player fail the identity checks.
     */
    private fun releasePlayer() {
        val current = player ?: return
        player = null
        playerPrepared = false
        try { current.release() } catch (_: Exception) {}
    }

    private fun startTone() {
        // A second exhaustion of sources creates no second generator or loop.
        if (tone != null) return
        tone = try { ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME) } catch (_: Exception) { null }
        if (tone != null) {
            handler.removeCallbacks(toneLoop)
            handler.post(toneLoop)
        }
    }

    /**
     * Worked pattern: 0 ms delay, 800 ms on, 800 ms off, repeated from index 0, a 1.6 s cycle. No
     * vibrator or a failing call leaves vibrator null, so stopSound has nothing to cancel.
     */
    private fun startVibration() {
        val systemVibrator = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Vibrator::class.java)
            }
        } catch (_: Exception) {
            null
        }
        if (systemVibrator == null || !systemVibrator.hasVibrator()) return
        vibrator = systemVibrator
        try {
            // From Android 13, vibration takes VibrationAttributes rather than AudioAttributes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                systemVibrator.vibrate(
                    VibrationEffect.createWaveform(VIBRATION_PATTERN, 0),
                    VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM),
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                systemVibrator.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, 0), audioAttributes)
            } else {
                @Suppress("DEPRECATION")
                systemVibrator.vibrate(VIBRATION_PATTERN, 0, audioAttributes)
            }
        } catch (_: Exception) {
            vibrator = null
        }
    }

    /**
     * Undoes startSound in full and abandons focus; every step tolerates having nothing to stop.
     */
    private fun stopSound() {
        soundActive = false
        sources = null
        hasAudioFocus = false
        releasePlayer()
        handler.removeCallbacks(toneLoop)
        try { tone?.release() } catch (_: Exception) {}
        tone = null
        try { vibrator?.cancel() } catch (_: Exception) {}
        vibrator = null
        val manager = getSystemService(AudioManager::class.java)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focus?.let { manager.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                manager.abandonAudioFocus(focusListener)
            }
        } catch (_: Exception) {}
        focus = null
    }

    private fun releaseWakeLock() {
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
        wakeLock = null
    }

    /**
     * Dismissal runs on TaskAlarms.executor, off the main thread, and its exceptions are swallowed
     * so they cannot reach the service.
     */
    private fun dismissAsync(plan: AlarmPlan, failedToRing: Boolean = false) {
        TaskAlarms.executor.execute {
            try { TaskAlarms.dismiss(applicationContext, plan, false, failedToRing) } catch (_: Exception) {}
        }
    }

    /**
     * An unknown generation does nothing. Cancelling the tag with id 1 clears a secondary
     * notification; the foreground one is handled below.
     */
    private fun remove(generation: String) {
        val plan = active.remove(generation) ?: return
        timeouts.remove(generation)?.let { handler.removeCallbacks(it) }
        getSystemService(NotificationManager::class.java).cancel(
            TaskAlarms.notificationTag(plan),
            1,
        )
        // The last plan out ends the session: sound, wake lock, foreground notification and
        // service all stop.
        if (active.isEmpty()) {
            stopSound()
            releaseWakeLock()
            stopForeground(STOP_FOREGROUND_REMOVE)
            foreground = false
            stopSelf()
        } else {
            // The oldest remaining plan takes the foreground slot, and its separate notification
            // is cancelled so it is not shown twice.
            val next = active.values.first()
            getSystemService(NotificationManager::class.java).cancel(
                TaskAlarms.notificationTag(next),
                1,
            )
            promote(notification(next))
        }
        updateScreen()
    }

    private fun updateScreen() {
        TaskAlarmActivity.ringingChanged(active.values.toList())
    }

    /**
     * Iterates over a copy because remove changes active. A null re-read or disabled notifications
     * removes the plan; a changed plan replaces the old one and refreshes whichever notification
     * shows it.
     */
    private fun prune() {
        active.values.toList().forEach { plan ->
            val fresh = TaskAlarms.currentRinging(this, plan)
            if (fresh == null || !TaskAlarms.notificationsEnabled(this)) {
                remove(plan.generation)
                return@forEach
            }
            if (fresh != plan) {
                // Reassigning an existing key keeps its place in the linked map, so the foreground
                // owner does not change.
                active[plan.generation] = fresh
                if (active.keys.first() == plan.generation) promote(notification(fresh))
                else getSystemService(NotificationManager::class.java).notify(
                    TaskAlarms.notificationTag(fresh),
                    1,
                    notification(fresh),
                )
            }
        }
        // Also covers a prune that starts with nothing active, as on the no-plan start path, where
        // remove never runs.
        if (active.isEmpty()) {
            stopSound()
            releaseWakeLock()
            if (foreground) stopForeground(STOP_FOREGROUND_REMOVE)
            foreground = false
            stopSelf()
        }
        updateScreen()
    }

    /**
     * Pending timeouts and posts are dropped first, then every plan still ringing is cancelled and
     * dismissed, since destruction can happen with alarms active.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        active.values.forEach {
            getSystemService(NotificationManager::class.java).cancel(
                TaskAlarms.notificationTag(it),
                1,
            )
            dismissAsync(it)
        }
        active.clear()
        timeouts.clear()
        TaskAlarmActivity.ringingChanged(emptyList())
        stopSound()
        releaseWakeLock()
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Cleared only if no other instance has replaced it since.
        if (current === this) current = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val FOREGROUND_ID = 491731
        /**
         * The literal is a Long because it exceeds Int.MAX_VALUE; toInt keeps its low 32 bits.
         */
        private const val ALARM_COLOR = 0xFF262626.toInt()
        private const val TONE_PERIOD_MS = 1_400L
        private const val TONE_ON_MS = 700
        private val VIBRATION_PATTERN = longArrayOf(0, 800, 800)

        /**
         * Volatile so other threads see the running instance; set in onCreate and cleared in
         * onDestroy.
         */
        @Volatile private var current: TaskAlarmService? = null

        /**
         * Does nothing when no service is running; otherwise prunes on the main thread.
         */
        internal fun refresh(context: Context) {
            val service = current ?: return
            service.handler.post { service.prune() }
        }

        /**
         * Returns a copy of the ringing plans in order, or an empty list when no service is
         * running.
         */
        internal fun ringingPlans(): List<AlarmPlan> = current?.active?.values?.toList().orEmpty()

        /**
         * Removes only plans whose ownerId, id, sourceAtMs and generation all equal the intent
         * extras, with a missing sourceAtMs read as -1; matches are removed without dismissAsync.
         */
        internal fun stopMatching(context: Context, intent: Intent) {
            val service = current ?: return
            service.handler.post {
                service.active.values.filter {
                    it.ownerId == intent.getStringExtra("ownerId") &&
                        it.id == intent.getStringExtra("id") &&
                        it.sourceAtMs == intent.getLongExtra("sourceAtMs", -1L) &&
                        it.generation == intent.getStringExtra("generation")
                }.forEach { service.remove(it.generation) }
            }
        }
    }
}
