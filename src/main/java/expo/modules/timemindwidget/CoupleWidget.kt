/*
 * Builds the RemoteViews for the couple home widget from a WidgetState snapshot. render asks
 * CoupleWidgetRules to classify the couple data, and any result other than Paired goes to
 * renderNotice, which uses a single notice layout. For a paired couple, render picks the small,
 * medium or large layout, then fills in the faces, day count, labels and tap intents. The medium
 * and small layouts then measure text heights and let CoupleWidgetRules decide which rows fit. The
 * object keeps no state between calls, so each call rebuilds the whole view tree.
 */
package expo.modules.timemindwidget

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Renders the couple home widget in its paired and notice states.
 */
internal object CoupleWidget {
    /**
     * Minimum height in dp for the miss-you button in the medium layout; a taller text line raises
     * it to text height plus 12.
     */
    private const val BUTTON_DP = 40

    /**
     * A null or unrecognised mood falls back to the idle face, so "bored" and null both give
     * tm_widget_mood_idle.
     */
    private fun moodDrawable(mood: String?): Int =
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

    /**
     * Uses the locale's grouping rules, so 1234 becomes "1,234" under Locale.US.
     */
    private fun count(
        locale: Locale,
        value: Int,
    ): String = NumberFormat.getIntegerInstance(locale).format(value)

    fun render(
        context: Context,
        state: WidgetState,
        width: Int,
        height: Int,
        now: Long,
    ): RemoteViews {
        val labels = state.coupleLabels
        // CoupleWidgetRules works out the state from sign-in, the couple data and today's date,
        // which it derives from now.
        val couple = CoupleWidgetRules.state(state.signedIn, state.couple, CoupleWidgetRules.today(now), labels["me"])
        if (couple !is CoupleWidgetRules.State.Paired) return renderNotice(context, state, couple, now)

        // Height alone selects the large layout, and width is only checked when height is below
        // 250. Height is in the same dp units as the padding subtracted from it further down.
        val large = height >= 250
        val medium = !large && CoupleWidgetRules.isMedium(width)
        val views =
            RemoteViews(
                context.packageName,
                if (large) {
                    R.layout.tm_widget_couple_large
                } else if (medium) {
                    R.layout.tm_widget_couple_medium
                } else {
                    R.layout.tm_widget_couple_small
                },
            )
        // Tapping anywhere on the widget opens the couple screen; the miss-you button gets its own
        // intent further down.
        views.setOnClickPendingIntent(android.R.id.background, WelvoVelWidgetRenderer.deepLink(context, CoupleWidgetRules.COUPLE_URL))
        // Non-large layouts hold both a full and a compact image for each face, and both are
        // filled so whichever one stays visible has art.
        val avatarSize = if (large) 72 else 54
        listOf(
            Triple(if (large) listOf(R.id.tm_couple_me) else listOf(R.id.tm_couple_me, R.id.tm_couple_me_compact), couple.meMood, state.xiaoshiOutfit),
            Triple(
                if (large) listOf(R.id.tm_couple_partner) else listOf(R.id.tm_couple_partner, R.id.tm_couple_partner_compact),
                couple.partnerMood,
                couple.partnerOutfit,
            ),
        ).forEach { (ids, mood, outfit) ->
            ids.forEach { id ->
                XiaoShiWidgetArt.set(context, views, id, moodDrawable(mood), outfit, avatarSize)
                // Faces without a known mood are dimmed.
                views.setInt(id, "setImageAlpha", if (mood == null) (0.35f * 255).roundToInt() else 255)
            }
        }
        val together = labels["together"]
        views.setTextViewText(R.id.tm_couple_together, together)
        // With no day count, both strings are empty. The singular "day" label is used only when
        // the count is exactly 1.
        val days = couple.days?.let { count(state.locale, it) }.orEmpty()
        val unit = couple.days?.let { labels[if (it == 1) "day" else "days"] }.orEmpty()
        views.setTextViewText(R.id.tm_couple_days, days)
        views.setTextViewText(R.id.tm_couple_unit, unit)
        views.setTextViewText(R.id.tm_couple_set_date, labels["setDate"])
        // The day-count row and the set-date prompt are mutually exclusive.
        views.setViewVisibility(R.id.tm_couple_days_row, if (couple.days != null) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.tm_couple_set_date, if (couple.days == null) View.VISIBLE else View.GONE)
        val names = "${couple.meName} & ${couple.partnerName}"
        // Reads, for example, "A & B, <daysTogether text>", or only the names when there is no day
        // count.
        views.setContentDescription(
            android.R.id.background,
            listOfNotNull(
                names,
                couple.days?.let { labels.format("daysTogether", "count" to count(state.locale, it)) },
            ).joinToString(", "),
        )

        // Clamped so that a tiny widget gives 0 rather than a negative height; for example, a
        // height of 100 with 12 dp padding gives 76.
        val contentHeight = (height - 2 * WelvoVelWidgetRenderer.widgetPaddingDp(context)).coerceAtLeast(0)
        if (medium || large) {
            // The title is given at least 22 dp even when the measured text is shorter.
            val togetherHeight = maxOf(22, WelvoVelWidgetRenderer.textHeightDp(context, 15f, together))
            views.setTextViewText(R.id.tm_couple_names, names)
            // Progress is shown only when both numbers exist and the total is positive; otherwise
            // it is an empty string, which later hides the row.
            val progress =
                if (couple.partnerDone != null && couple.partnerTotal != null && couple.partnerTotal > 0) {
                    "${couple.partnerName} · ${labels.format("progress", "done" to couple.partnerDone, "total" to couple.partnerTotal)}"
                } else {
                    ""
                }
            views.setTextViewText(R.id.tm_couple_progress, progress)
            val missYou = labels["missYou"]
            views.setContentDescription(
                R.id.tm_couple_miss_you,
                (if (state.uiState.missYouCount > 0) "$missYou +${state.uiState.missYouCount}" else missYou).apply {
                    views.setTextViewText(R.id.tm_couple_miss_you_text, this)
                },
            )
            views.setOnClickPendingIntent(
                R.id.tm_couple_miss_you,
                if (state.signedIn) {
                    WelvoVelWidgetRenderer.coupleMissYou(context, state.ownerId)
                } else {
                    WelvoVelWidgetRenderer.deepLink(context, CoupleWidgetRules.MISS_YOU_URL)
                },
            )
            // The large layout has room for every row, so it skips measuring. Only progress can be
            // hidden, and only when it is empty.
            if (large) {
                views.setViewVisibility(R.id.tm_couple_together_row, View.VISIBLE)
                views.setViewVisibility(R.id.tm_couple_progress, if (progress.isNotEmpty()) View.VISIBLE else View.GONE)
                views.setViewVisibility(R.id.tm_couple_miss_you, View.VISIBLE)
                views.setViewVisibility(R.id.tm_couple_pair, View.VISIBLE)
                views.setViewVisibility(R.id.tm_couple_names, View.VISIBLE)
                return views
            }
            val daysHeights =
                CoupleWidgetRules.MEDIUM_DAYS_SP.map { sp ->
                    sp to
                        if (couple.days != null) {
                            WelvoVelWidgetRenderer.textHeightDp(context, sp, days)
                        } else {
                            2 * WelvoVelWidgetRenderer.textHeightDp(context, 15f, labels["setDate"])
                        }
                }
            // No title height is reserved when there is no day count, because the together row is
            // hidden in that case.
            val titleHeight = if (couple.days != null) togetherHeight else 0
            // For example, a 20 dp text height gives 32, which is raised to the 40 dp minimum.
            val buttonHeight = maxOf(BUTTON_DP, WelvoVelWidgetRenderer.textHeightDp(context, 14f, missYou) + 12)
            // The rules choose the day-count size and decide whether the label, progress and
            // button fit in contentHeight.
            val layout =
                CoupleWidgetRules.mediumLayout(
                    contentHeight,
                    daysHeights,
                    titleHeight,
                    WelvoVelWidgetRenderer.textHeightDp(context, 13f, progress),
                    progress.isNotEmpty(),
                    buttonHeight,
                )
            views.setTextViewTextSize(R.id.tm_couple_days, TypedValue.COMPLEX_UNIT_SP, layout.daysSp)
            // The unit is 36% of the day-count size with a floor of 12sp: 40sp gives 14.4sp, and
            // 28sp gives 10.08sp, which rises to 12sp.
            views.setTextViewTextSize(R.id.tm_couple_unit, TypedValue.COMPLEX_UNIT_SP, (layout.daysSp * 0.36f).coerceAtLeast(12f))
            views.setViewVisibility(R.id.tm_couple_together_row, if (couple.days != null && layout.showLabel) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.tm_couple_progress, if (layout.showProgress) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.tm_couple_miss_you, if (layout.showButton) View.VISIBLE else View.GONE)
            val namesHeight = WelvoVelWidgetRenderer.textHeightDp(context, 13f, names)
            // The full face pair needs the names height plus 60 dp; if it does not fit, the
            // compact pair is shown instead. The names line itself needs only the names height
            // plus 38 dp.
            val pairVisible = namesHeight + 60 <= contentHeight
            views.setViewVisibility(R.id.tm_couple_pair, if (pairVisible) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.tm_couple_pair_compact, if (pairVisible) View.GONE else View.VISIBLE)
            views.setViewVisibility(R.id.tm_couple_names, if (namesHeight + 38 <= contentHeight) View.VISIBLE else View.GONE)
            return views
        }

        // Unlike the medium layout, the small title at 12sp has no minimum height.
        val togetherHeight = WelvoVelWidgetRenderer.textHeightDp(context, 12f, together)
        // The third argument is the height of the day count at 34sp, or of two 13sp lines of the
        // set-date prompt.
        val layout =
            CoupleWidgetRules.smallLayout(
                contentHeight,
                if (couple.days != null) togetherHeight else 0,
                if (couple.days != null) WelvoVelWidgetRenderer.textHeightDp(context, 34f, days) else 2 * WelvoVelWidgetRenderer.textHeightDp(context, 13f, labels["setDate"]),
            )
        // Large faces show the full pair and small faces show the compact pair. If the faces do
        // not fit, both are hidden.
        views.setViewVisibility(
            R.id.tm_couple_pair,
            if (layout.showFaces && layout.largeFaces) View.VISIBLE else View.GONE,
        )
        views.setViewVisibility(
            R.id.tm_couple_pair_compact,
            if (layout.showFaces && !layout.largeFaces) View.VISIBLE else View.GONE,
        )
        views.setViewVisibility(R.id.tm_couple_together, if (couple.days != null && layout.showLabel) View.VISIBLE else View.GONE)
        return views
    }

    /**
     * Uses one notice layout for every non-paired state. Only the description text and the icon
     * differ.
     */
    private fun renderNotice(
        context: Context,
        state: WidgetState,
        couple: CoupleWidgetRules.State,
        now: Long,
    ): RemoteViews {
        val labels = state.coupleLabels
        val views = RemoteViews(context.packageName, R.layout.tm_widget_couple_notice)
        val description =
            when (couple) {
                // The signed-out message comes from the shared labels, not from the couple labels.
                CoupleWidgetRules.State.SignedOut -> state.labels["signedOut"]
                is CoupleWidgetRules.State.Invite ->
                    if (couple.waiting) {
                        labels["waiting"]
                    } else {
                        labels["invite"]
                    }
                CoupleWidgetRules.State.Ended -> labels["ended"]
                CoupleWidgetRules.State.Locked -> labels["locked"]
                is CoupleWidgetRules.State.Paired -> labels["title"]
            }
        if (couple == CoupleWidgetRules.State.Locked) {
            // Converts 8 dp to pixels and truncates; at density 2.75 this gives 22 px.
            val padding = (8 * context.resources.displayMetrics.density).toInt()
            views.setViewPadding(R.id.tm_couple_notice_icon, padding, padding, padding, padding)
            views.setImageViewResource(R.id.tm_couple_notice_icon, R.drawable.tm_widget_ic_lock)
        } else {
            // The mascot art fills the icon with no padding. Live mascot data is passed only when
            // signed in.
            views.setViewPadding(R.id.tm_couple_notice_icon, 0, 0, 0, 0)
            XiaoShiWidgetArt.setArt(
                context,
                views,
                R.id.tm_couple_notice_icon,
                "coupleHeart",
                XiaoShiMascotPainter.Mood.HAPPY,
                R.drawable.tm_widget_ic_heart,
                state.xiaoshiOutfit,
                44,
                if (state.signedIn) state.xiaoshiLive else null,
                now,
                false,
                false,
                true,
            )
        }
        views.setTextViewText(R.id.tm_couple_notice_title, labels["title"])
        views.setTextViewText(R.id.tm_couple_notice_text, description)
        // Screen readers hear the title followed by the state message.
        views.setContentDescription(android.R.id.background, "${labels["title"]}, $description")
        views.setOnClickPendingIntent(
            android.R.id.background,
            if (state.signedIn) {
                WelvoVelWidgetRenderer.deepLink(context, CoupleWidgetRules.COUPLE_URL)
            } else {
                WelvoVelWidgetRenderer.openApp(context)
            },
        )
        return views
    }
}
