/*
 * Builds the RemoteViews for the mood check-in widget from a WidgetState and the current time.
 * render picks the small or large layout by height and applies the ambient overlay. It then takes
 * one of three paths: signed out, with an app-open tap and no picker; mood already logged today,
 * with the face and label in place of the picker; or not yet logged, with quick buttons that each
 * log their mood. streakCount and moodDrawable read the same WidgetMoodSnapshot, and the large
 * face draws a seven-day trail last.
 */
package expo.modules.timemindwidget

import android.content.Context
import android.view.View
import android.widget.RemoteViews

/**
 * Mood check-in widget: a small face with a quick picker, and a large face that adds a 7-day trail.
 *
 * Each picker face has its own PendingIntent, so one tap logs that mood for today.
 */
object MoodCheckInWidget {
  /**
   * Deep link opened by a tap on the widget background while signed in; the picker buttons carry
   * their own intents.
   */
  const val MOOD_URL = "welvovel://mood"

  // The moods offered in the quick picker.
  internal val QUICK_MOODS = listOf("excited", "happy", "idle", "sleepy", "sad")

  /**
   * Index 0 is the day six days before today and index 6 is today, matching the offsets used in
   * the trail loop of render.
   */
  private val TRAIL_ICON_IDS =
    listOf(
      R.id.tm_mood_trail_icon_0,
      R.id.tm_mood_trail_icon_1,
      R.id.tm_mood_trail_icon_2,
      R.id.tm_mood_trail_icon_3,
      R.id.tm_mood_trail_icon_4,
      R.id.tm_mood_trail_icon_5,
      R.id.tm_mood_trail_icon_6,
    )

  /**
   * Paired by index with TRAIL_ICON_IDS, so both lists must keep seven entries in the same order.
   */
  private val TRAIL_DAY_IDS =
    listOf(
      R.id.tm_mood_trail_day_0,
      R.id.tm_mood_trail_day_1,
      R.id.tm_mood_trail_day_2,
      R.id.tm_mood_trail_day_3,
      R.id.tm_mood_trail_day_4,
      R.id.tm_mood_trail_day_5,
      R.id.tm_mood_trail_day_6,
    )

  /**
   * Paired by index with QUICK_MOODS, so this list needs at least as many entries as QUICK_MOODS.
   */
  private val QUICK_VIEW_IDS =
    listOf(R.id.tm_mood_btn_0, R.id.tm_mood_btn_1, R.id.tm_mood_btn_2, R.id.tm_mood_btn_3, R.id.tm_mood_btn_4)

  /** Face drawable for a mood; unknown or missing moods fall back to idle. */
  internal fun moodDrawable(mood: String?): Int =
    when (mood) {
      "excited" -> R.drawable.tm_widget_mood_excited
      "sleepy" -> R.drawable.tm_widget_mood_sleepy
      "concerned" -> R.drawable.tm_widget_mood_concerned
      "sad" -> R.drawable.tm_widget_mood_sad
      "alert" -> R.drawable.tm_widget_mood_alert
      "angry" -> R.drawable.tm_widget_mood_angry
      "happy" -> R.drawable.tm_widget_mood_happy
      "thinking" -> R.drawable.tm_widget_mood_thinking
      else -> R.drawable.tm_widget_mood_idle
    }

  /** Consecutive days with a mood, ending today (or yesterday if today isn't logged yet). */
  internal fun streakCount(
    snapshot: WidgetMoodSnapshot?,
    todayKey: String,
  ): Int {
    if (snapshot == null) return 0
    // A set is used, so duplicate entries for one day count once.
    val logged = snapshot.days.map { it.dateKey }.toSet()
    // An unparseable today key yields no streak.
    val today = WidgetCalendar.parseDayKey(todayKey) ?: return 0
    // Starting from yesterday keeps an unlogged today from breaking a run that is still live.
    var cursor = if (todayKey in logged) today else WidgetSchedule.startOfDay(today, -1)
    var streak = 0
    // Walk back at most 60 days.
    repeat(60) {
      val key = WidgetCalendar.dateKey(cursor)
      when {
        key in logged -> {
          streak++
          cursor = WidgetSchedule.startOfDay(cursor, -1)
        }
        // The base date is checked only at the first unlogged day. For example, with today and
        // yesterday logged, the day before that equal to streakBaseDate and streakBaseCount 5, the
        // result is 2 + 5 = 7.
        snapshot.streakBaseDate != null && key == snapshot.streakBaseDate -> {
          // The snapshot carries the length of the run that ended on the base date.
          return streak + snapshot.streakBaseCount
        }
        else -> return streak
      }
    }
    return streak
  }

  fun render(
    context: Context,
    state: WidgetState,
    width: Int,
    height: Int,
    now: Long,
  ): RemoteViews {
    // Tall widgets get the trail row; the small face omits it.
    val large = height >= 250

    val views =
      RemoteViews(
        context.packageName,
        if (large) R.layout.tm_widget_mood_check_in_large else R.layout.tm_widget_mood_check_in,
      )
    val todayKey = WidgetCalendar.dateKey(now)
    val ambient =
      if (state.signedIn) {
        XiaoShiAmbientEffect.resolve(
          state.xiaoshiLive,
          now,
          state.uiState.lastInteractionEpoch,
        )
      } else {
        XiaoShiAmbientEffect.NONE
      }
    // The overlay is applied before the sign-in branch, so both states get it.
    XiaoShiEnvironmentBitmap.apply(
      context,
      views,
      R.id.tm_ambient_overlay,
      ambient,
      width,
      height,
    )

    if (!state.signedIn) {
      // The early return below skips the streak, picker and trail, so each is hidden here
      // explicitly.
      views.setOnClickPendingIntent(android.R.id.background, WelvoVelWidgetRenderer.openApp(context))
      views.setTextViewText(R.id.tm_mood_title, state.labels["signedOut"])
      views.setViewVisibility(R.id.tm_mood_streak, View.GONE)
      views.setViewVisibility(R.id.tm_mood_picker_row, View.GONE)
      views.setViewVisibility(R.id.tm_mood_logged_group, View.VISIBLE)
      if (large) views.setViewVisibility(R.id.tm_mood_trail, View.GONE)
      XiaoShiWidgetArt.set(
        context,
        views,
        R.id.tm_mood_logged_face,
        R.drawable.tm_widget_xiaoshi,
        state.xiaoshiOutfit,
        if (large) 72 else 52,
      )
      views.setTextViewText(R.id.tm_mood_logged_label, state.labels["signedOut"])
      views.setContentDescription(android.R.id.background, state.labels["signedOut"])
      return views
    }

    views.setOnClickPendingIntent(android.R.id.background, WelvoVelWidgetRenderer.deepLink(context, MOOD_URL))

    val moods = state.mood
    // Without a snapshot, labels come from a WidgetMoodLabels built from null, so the lookups
    // below still have a source.
    val labels = moods?.labels ?: WidgetMoodLabels(null)
    val title = labels["question"]
    views.setTextViewText(R.id.tm_mood_title, title)

    // The streak is shown from two days on.
    val streak = streakCount(moods, todayKey)
    views.setViewVisibility(R.id.tm_mood_streak, if (streak >= 2) View.VISIBLE else View.GONE)
    // The number is written only when the badge is shown.
    if (streak >= 2) views.setTextViewText(R.id.tm_mood_streak_text, streak.toString())

    val todayMood = moods?.moodOn(todayKey)
    if (todayMood != null) {
      // Logged: the picker is replaced by the answer.
      views.setViewVisibility(R.id.tm_mood_picker_row, View.GONE)
      views.setViewVisibility(R.id.tm_mood_logged_group, View.VISIBLE)
      XiaoShiWidgetArt.set(
        context,
        views,
        R.id.tm_mood_logged_face,
        moodDrawable(todayMood),
        state.xiaoshiOutfit,
        if (large) 72 else 56,
        state.xiaoshiLive,
        now,
      )
      views.setTextViewText(R.id.tm_mood_logged_label, labels[todayMood])
      if (large) {
        // The prompt hint is set only on the large face.
        views.setViewVisibility(R.id.tm_mood_prompt_hint, View.VISIBLE)
        views.setTextViewText(R.id.tm_mood_prompt_hint, labels["prompt"])
      }
      views.setContentDescription(android.R.id.background, "$title, ${labels[todayMood]}")
    } else {
      views.setViewVisibility(R.id.tm_mood_picker_row, View.VISIBLE)
      views.setViewVisibility(R.id.tm_mood_logged_group, View.GONE)

      // Narrow small widgets show only four faces, at a smaller size.
      val narrow = width < 220 && !large
      val visible = if (narrow) 4 else QUICK_MOODS.size
      val faceSize = if (large) 52 else if (narrow) 34 else 42
      // Every index is walked so that buttons beyond the visible count are set to GONE rather than
      // left as before.
      for (i in QUICK_MOODS.indices) {
        val btn = QUICK_VIEW_IDS[i]
        if (i >= visible) {
          views.setViewVisibility(btn, View.GONE)
          continue
        }
        val mood = QUICK_MOODS[i]
        views.setViewVisibility(btn, View.VISIBLE)
        XiaoShiWidgetArt.set(
          context,
          views,
          btn,
          moodDrawable(mood),
          state.xiaoshiOutfit,
          faceSize,
          state.xiaoshiLive,
          now,
        )
        views.setContentDescription(btn, labels[mood])
        views.setOnClickPendingIntent(
          btn,
          WelvoVelWidgetRenderer.logMood(context, state.ownerId, todayKey, mood),
        )
      }
      views.setContentDescription(android.R.id.background, "$title, ${labels["prompt"]}")
    }

    if (large) {
      views.setViewVisibility(R.id.tm_mood_trail, View.VISIBLE)
      for (i in 0 until 7) {
        // Offsets run from -6 to 0, so the first cell is six days ago and the last is today.
        val date = WidgetSchedule.startOfDay(now, i - 6)
        val dateKey = WidgetCalendar.dateKey(date)
        val mood = moods?.moodOn(dateKey)
        val iconId = TRAIL_ICON_IDS[i]
        val dayId = TRAIL_DAY_IDS[i]
        XiaoShiWidgetArt.set(
          context,
          views,
          iconId,
          moodDrawable(mood),
          state.xiaoshiOutfit,
          26,
          state.xiaoshiLive,
          now,
        )
        // A day with no logged mood is drawn faded.
        views.setInt(iconId, "setImageAlpha", if (mood == null) 0x4C else 0xFF)
        views.setTextViewText(
          dayId,
          WelvoVelWidgetRenderer.formatDate(state.locale, "EEEEE", date),
        )
      }
    }

    return views
  }
}
