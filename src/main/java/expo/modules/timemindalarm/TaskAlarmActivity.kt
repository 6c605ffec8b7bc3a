/*
 * Shows one ringing alarm at a time over the lock screen and keeps it in step with the list that
 * TaskAlarmService.ringingPlans() returns. onCreate, onNewIntent and onResume each pass that list
 * to show. show picks a plan through screenAlarm and fills the views, or finishes the activity
 * when nothing is picked. The companion holds a weak reference to the live instance so that
 * ringingChanged can push a new list into show from outside. Snooze and Stop broadcast an intent
 * for the displayed plan and then redraw from the plans that remain.
 */
package expo.modules.timemindalarm

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import java.lang.ref.WeakReference
import java.util.Date
import kotlin.math.roundToInt

// Full-screen ringing UI shown over the lock screen.
class TaskAlarmActivity : Activity() {

    /**
     * Main-thread handler used only for the delayed button re-enable; onDestroy clears its queue.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Plan now on screen. It is null before the first show and after show finds nothing to
     * display. Its generation tells a different alarm apart from a redraw of the same one.
     */
    private var plan: AlarmPlan? = null

    /**
     * These are assigned in content(), so show and setButtonsEnabled must not run before
     * setContentView(content()).
     */
    private lateinit var time: TextView
    private lateinit var taskTitle: TextView
    private lateinit var snooze: Button
    private lateinit var stop: Button

    /**
     * The order matters: the window flags are set before the view is attached, the views exist
     * before show writes to them, and shown is published before the first show.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showOverLockScreen()
        volumeControlStream = AudioManager.STREAM_ALARM
        setContentView(content())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13+ this empty callback swallows the back gesture, as the empty
            // onBackPressed does on older versions, so only the buttons can leave the screen.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            ) {}
        }
        shown = WeakReference(this)
        // The launching intent lets show prefer the plan that the intent names.
        show(TaskAlarmService.ringingPlans(), intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that getIntent() returns the newest request.
        setIntent(intent)
        show(TaskAlarmService.ringingPlans(), intent)
    }

    override fun onResume() {
        super.onResume()
        // No intent is passed here because the ringing list may have changed while the activity
        // was paused.
        show(TaskAlarmService.ringingPlans())
    }

    override fun onDestroy() {
        // Drops a pending enableButtons so it can't run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        // Clears the reference only when it still points here, because a newer instance may
        // already have replaced it.
        if (shown?.get() === this) shown = null
        super.onDestroy()
    }

    private fun showOverLockScreen() {
        // API 27+ uses the activity methods. Older versions use the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
        )
        window.setBackgroundDrawable(ColorDrawable(BACKGROUND))
        // The bar colour setters are deprecated from Android 15, so they are only applied below
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            @Suppress("DEPRECATION")
            window.statusBarColor = BACKGROUND
            @Suppress("DEPRECATION")
            window.navigationBarColor = BACKGROUND
        }
    }

    /**
     * Called with the current ringing list and, optionally, the intent that asked for a particular
     * alarm. It chooses the plan to show, or finishes when none remains.
     */
    private fun show(ringing: List<AlarmPlan>, requested: Intent? = null) {
        if (isFinishing) return
        // The requested alarm is no longer ringing, so its notification is stale and is cancelled.
        if (requested != null && ringing.none { TaskAlarms.matches(it, requested) }) {
            TaskAlarms.cancelStaleNotification(this, requested)
        }
        val current = plan
        // screenAlarm gets two predicates: one matches the plan named by the requested intent, the
        // other matches the plan with the same generation as the one on screen.
        val next = screenAlarm(
            ringing,
            { candidate -> requested != null && TaskAlarms.matches(candidate, requested) },
            { active -> active.generation == current?.generation },
        )

        if (next == null) {
            plan = null
            finish()
            return
        }

        plan = next
        // plan is updated even when unchanged. When it equals the current plan, the views already
        // show it, so the redraw and the button guard are skipped.
        if (next == current) return
        // The time uses the device's 12/24-hour format. Any formatting error leaves the time
        // blank.
        time.text =
            try {
                DateFormat.getTimeFormat(this).format(Date(next.fireAtMs))
            } catch (_: Exception) {
                ""
            }
        taskTitle.text = next.title
        snooze.text = next.snoozeLabel
        stop.text = next.stopLabel
        title = next.title

        // Briefly disable the buttons when a different alarm takes over the screen.
        if (current != null && current.generation != next.generation) {
            setButtonsEnabled(false)
            // Removing the pending call first restarts the guard window on rapid switches. For
            // example, with switches at 0 ms and 500 ms, the buttons come back at 1300 ms, not 800
            // ms.
            handler.removeCallbacks(enableButtons)
            handler.postDelayed(enableButtons, SWITCH_GUARD_MS)
        }
    }

    private fun act(action: String) {
        // Does nothing when no plan is on screen.
        val selected = plan ?: return
        sendBroadcast(TaskAlarms.intent(this, selected, action))
        // The receiver handles the broadcast on a background executor, so the service's list can
        // still contain the chosen plan. It is filtered out here so that show moves to another
        // alarm or finishes.
        val remaining = TaskAlarmService.ringingPlans().filterNot { it.generation == selected.generation }
        show(remaining)
    }

    /**
     * Kept as a single Runnable instance so that removeCallbacks can cancel exactly this post.
     */
    private val enableButtons = Runnable { setButtonsEnabled(true) }

    private fun setButtonsEnabled(enabled: Boolean) {
        for (button in arrayOf(snooze, stop)) {
            button.isEnabled = enabled
            button.alpha = if (enabled) 1f else 0.5f
        }
    }

    /**
     * Builds the views and assigns the lateinit fields. Two weight-1 spacers centre the label,
     * time and title, and push the buttons to the bottom. The fill-viewport ScrollView makes the
     * weights work on tall screens and scroll on short ones.
     */
    private fun content(): View {
        val root =
            Column(
                this,
                dp(MAX_WIDTH_DP),
            ).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(24), dp(24), dp(24), dp(24))
            }

        time =
            text(64f, TEXT).apply {
                typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
            }
        taskTitle =
            text(26f, TEXT).apply {
                // Long titles stop at six lines with an ellipsis. The polite live region announces
                // a new title when another alarm takes over.
                maxLines = 6
                ellipsize = TextUtils.TruncateAt.END
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    isAccessibilityHeading = true
                }
            }
        // Snooze uses the outlined secondary style, and Stop uses the accent primary style.
        snooze = button(false) { act("expo.modules.timemindalarm.SNOOZE") }
        stop = button(true) { act("expo.modules.timemindalarm.STOP") }

        root.addView(View(this), params(top = 0, weight = 1f))
        root.addView(
            text(15f, SECONDARY).apply { text = "WelvoVel" },
            params(top = 0),
        )
        root.addView(time, params(top = 8))
        root.addView(taskTitle, params(top = 16))
        root.addView(View(this), params(top = 0, weight = 1f))
        root.addView(snooze, params(top = 40))
        root.addView(stop, params(top = 12))

        return ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(BACKGROUND)
            addView(
                root,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER_HORIZONTAL,
                ),
            )
            // Pads the content by the system bar and cutout insets so the buttons stay clear of
            // them. The insets are returned unconsumed.
            setOnApplyWindowInsetsListener { insetView, insets ->
                val bars = systemBars(insets)
                insetView.setPadding(bars[0], bars[1], bars[2], bars[3])
                insets
            }
        }
    }

    /**
     * Returns left, top, right and bottom. From Android 11 the display cutout is included. Older
     * versions use the system window insets.
     */
    private fun systemBars(insets: WindowInsets): IntArray =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            intArrayOf(bars.left, bars.top, bars.right, bars.bottom)
        } else {
            @Suppress("DEPRECATION")
            intArrayOf(
                insets.systemWindowInsetLeft,
                insets.systemWindowInsetTop,
                insets.systemWindowInsetRight,
                insets.systemWindowInsetBottom,
            )
        }

    private fun text(size: Float, color: Int): TextView =
        TextView(this).apply {
            textSize = size
            setTextColor(color)
            gravity = Gravity.CENTER
        }

    private fun button(primary: Boolean, onClick: () -> Unit): Button =
        Button(this).apply {
            isAllCaps = false
            letterSpacing = 0f
            textSize = 20f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setTextColor(if (primary) ON_ACCENT else TEXT)
            // TextView and View each keep their own minimum, so both are set.
            minHeight = dp(64)
            minimumHeight = dp(64)
            setPadding(dp(24), dp(14), dp(24), dp(14))
            // Removes the default elevation animation of the button.
            stateListAnimator = null
            background =
                RippleDrawable(
                    ColorStateList.valueOf(if (primary) PRESSED_ON_ACCENT else PRESSED),
                    GradientDrawable().apply {
                        // A 32dp radius on a button at least 64dp tall gives fully rounded ends.
                        cornerRadius = dp(32).toFloat()
                        setColor(if (primary) ACCENT else SURFACE)
                        if (!primary) setStroke(dp(1), OUTLINE)
                    },
                    null,
                )
            setOnClickListener { onClick() }
        }

    /**
     * A weighted row gets height 0 so that its weight alone decides its height. The top margin is
     * given in dp.
     */
    private fun params(top: Int, weight: Float = 0f) =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            if (weight > 0f) 0 else LinearLayout.LayoutParams.WRAP_CONTENT,
            weight,
        ).apply {
            topMargin = dp(top)
        }

    /**
     * Rounds to the nearest pixel. For example, 24dp at density 2.75 gives 66px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    @Suppress("DEPRECATION")
    override fun onBackPressed() {}

    companion object {
        private const val MAX_WIDTH_DP = 480
        private const val BACKGROUND = Color.BLACK
        private val TEXT = Color.parseColor("#FAFAFA")
        private val SECONDARY = Color.parseColor("#98989F")
        private val ACCENT = Color.parseColor("#5EEAD4")
        private val ON_ACCENT = Color.parseColor("#04201D")
        private val SURFACE = Color.parseColor("#2C2C2E")
        private val OUTLINE = Color.parseColor("#636366")
        private val PRESSED = Color.parseColor("#33FFFFFF")
        private val PRESSED_ON_ACCENT = Color.parseColor("#33000000")
        private const val SWITCH_GUARD_MS = 800L
        /**
         * Weak, so the static field never keeps a destroyed activity alive.
         */
        private var shown: WeakReference<TaskAlarmActivity>? = null

        /**
         * A no-op when no instance is live. show touches views, so this must be called on the main
         * thread.
         */
        internal fun ringingChanged(ringing: List<AlarmPlan>) {
            shown?.get()?.show(ringing)
        }
    }

    // Vertical layout whose width is capped at maxWidth.
    private class Column(
        context: Context,
        private val maxWidth: Int,
    ) : LinearLayout(context) {

        /**
         * If more width than maxWidth is offered, exactly maxWidth is used. For example, 1080px
         * offered with a 960px cap measures 960px, and the FrameLayout gravity centres it.
         * Narrower specs pass through unchanged.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val limited =
                if (MeasureSpec.getSize(widthMeasureSpec) > maxWidth) {
                    MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY)
                } else {
                    widthMeasureSpec
                }
            super.onMeasure(limited, heightMeasureSpec)
        }
    }
}
