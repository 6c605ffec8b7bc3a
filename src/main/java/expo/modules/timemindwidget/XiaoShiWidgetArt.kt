/*
 * Puts mascot images on RemoteViews image views, either by pointing the view at a bundled drawable
 * or by rendering a bitmap for it. Classic outfits use bundled PNG art chosen by a priority chain
 * over live mascot state: explicit pose, absence decay, holiday, streak risk, Easter egg, live
 * pose, then fallback pose. Other outfits are painted through XiaoShiMascotPainter with the
 * outfit's palette and wearables. Rendered and scaled bitmaps go into one shared cache, keyed by
 * everything that changes their pixels. The name tables and id tables, and their two resolvers,
 * mirror each other and must be changed together.
 */
package expo.modules.timemindwidget

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import kotlin.math.roundToInt

/**
 * Applies XiaoShi mascot art to RemoteViews image views.
 */
object XiaoShiWidgetArt {
    /**
     * Keys are the widget's placeholder drawable ids. set only takes over views whose resId is a
     * key here and passes any other id straight to setImageViewResource. Each value gives the
     * painter kind and mood and, for MOOD entries only, the color resource that fills the badge
     * circle. The map is built on first access.
     */
    private val arts: Map<Int, Art> by lazy {
        mapOf(
            R.drawable.tm_widget_xiaoshi to Art(Kind.FULL, XiaoShiMascotPainter.Mood.IDLE),
            R.drawable.tm_widget_xiaoshi_happy to
                Art(Kind.FULL, XiaoShiMascotPainter.Mood.HAPPY),
            R.drawable.tm_widget_xiaoshi_relaxed to
                Art(Kind.FULL, XiaoShiMascotPainter.Mood.SLEEPY),
            R.drawable.tm_widget_xiaoshi_face_idle to
                Art(Kind.FACE, XiaoShiMascotPainter.Mood.IDLE),
            R.drawable.tm_widget_xiaoshi_face_happy to
                Art(Kind.FACE, XiaoShiMascotPainter.Mood.HAPPY),
            R.drawable.tm_widget_xiaoshi_face_excited to
                Art(Kind.FACE, XiaoShiMascotPainter.Mood.EXCITED),
            R.drawable.tm_widget_xiaoshi_face_sleepy to
                Art(Kind.FACE, XiaoShiMascotPainter.Mood.SLEEPY),
            R.drawable.tm_widget_xiaoshi_face_thinking to
                Art(Kind.FACE, XiaoShiMascotPainter.Mood.THINKING),
            R.drawable.tm_widget_xiaoshi_face_alert to
                Art(Kind.FACE, XiaoShiMascotPainter.Mood.ALERT),
            R.drawable.tm_widget_mood_idle to
                Art(Kind.MOOD, XiaoShiMascotPainter.Mood.IDLE, R.color.tm_widget_mood_idle),
            R.drawable.tm_widget_mood_happy to
                Art(Kind.MOOD, XiaoShiMascotPainter.Mood.HAPPY, R.color.tm_widget_mood_happy),
            R.drawable.tm_widget_mood_excited to
                Art(Kind.MOOD, XiaoShiMascotPainter.Mood.EXCITED, R.color.tm_widget_mood_excited),
            R.drawable.tm_widget_mood_thinking to
                Art(
                    Kind.MOOD,
                    XiaoShiMascotPainter.Mood.THINKING,
                    R.color.tm_widget_mood_thinking,
                ),
            R.drawable.tm_widget_mood_sleepy to
                Art(Kind.MOOD, XiaoShiMascotPainter.Mood.SLEEPY, R.color.tm_widget_mood_sleepy),
            R.drawable.tm_widget_mood_alert to
                Art(Kind.MOOD, XiaoShiMascotPainter.Mood.ALERT, R.color.tm_widget_mood_alert),
            R.drawable.tm_widget_mood_concerned to
                Art(
                    Kind.MOOD,
                    XiaoShiMascotPainter.Mood.CONCERNED,
                    R.color.tm_widget_mood_concerned,
                ),
            R.drawable.tm_widget_mood_sad to
                Art(Kind.MOOD, XiaoShiMascotPainter.Mood.SAD, R.color.tm_widget_mood_sad),
            R.drawable.tm_widget_mood_angry to
                Art(Kind.MOOD, XiaoShiMascotPainter.Mood.ANGRY, R.color.tm_widget_mood_angry),
        )
    }

    /** Holiday keys mapped to their resource names. */
    internal val holidayAssetNames = mapOf(
        "newYearDay" to "tm_xiaoshi_holiday_new_year_day",
        "lunarNewYear" to "tm_xiaoshi_holiday_lunar_new_year",
        "lanternFestival" to "tm_xiaoshi_holiday_lantern_festival",
        "valentine" to "tm_xiaoshi_holiday_valentine",
        "whiteDay" to "tm_xiaoshi_holiday_white_day",
        "worldSleepDay" to "tm_xiaoshi_holiday_world_sleep_day",
        "sakuraPicnic" to "tm_xiaoshi_holiday_sakura_picnic",
        "aprilFools" to "tm_xiaoshi_holiday_april_fools",
        "childrenDay" to "tm_xiaoshi_holiday_children_day",
        "mothersDay" to "tm_xiaoshi_holiday_mothers_day",
        "may20Love" to "tm_xiaoshi_holiday_may20_love",
        "dragonBoat" to "tm_xiaoshi_holiday_dragon_boat",
        "fathersDay" to "tm_xiaoshi_holiday_fathers_day",
        "summerBeach" to "tm_xiaoshi_holiday_summer_beach",
        "qixi" to "tm_xiaoshi_holiday_qixi",
        "catDay" to "tm_xiaoshi_holiday_cat_day",
        "backToSchool" to "tm_xiaoshi_holiday_back_to_school",
        "midAutumn" to "tm_xiaoshi_holiday_mid_autumn",
        "halloween" to "tm_xiaoshi_holiday_halloween",
        "double11" to "tm_xiaoshi_holiday_double11",
        "thanksgiving" to "tm_xiaoshi_holiday_thanksgiving",
        "winterSolstice" to "tm_xiaoshi_holiday_winter_solstice",
        "christmas" to "tm_xiaoshi_holiday_christmas",
        "christmasEveChimney" to "tm_xiaoshi_holiday_christmas_eve_chimney",
        "newYearsEve" to "tm_xiaoshi_holiday_new_years_eve",
        "userBirthday" to "tm_xiaoshi_holiday_user_birthday",
        "appAnniversary" to "tm_xiaoshi_holiday_app_anniversary",
    )

    /** Pose ids mapped to their resource names. */
    internal val poseAssetNames = mapOf(
        "idle" to "tm_xiaoshi_art_idle",
        "happy" to "tm_xiaoshi_art_happy",
        "thinking" to "tm_xiaoshi_art_thinking",
        "sleepy" to "tm_xiaoshi_art_sleepy",
        "alert" to "tm_xiaoshi_art_alert",
        "concerned" to "tm_xiaoshi_art_concerned",
        "excited" to "tm_xiaoshi_art_excited",
        "sad" to "tm_xiaoshi_art_sad",
        "angry" to "tm_xiaoshi_art_angry",
        "cookieFeast" to "tm_xiaoshi_art_cookie_feast",
        "streakLegend" to "tm_xiaoshi_art_streak_legend",
        "melt" to "tm_xiaoshi_art_melt",
        "expenseShock" to "tm_xiaoshi_art_expense_shock",
        "plead" to "tm_xiaoshi_art_plead",
        "cool" to "tm_xiaoshi_art_cool",
        "cry" to "tm_xiaoshi_art_cry",
        "goodnightBlanket" to "tm_xiaoshi_art_goodnight_blanket",
        "celebrate" to "tm_xiaoshi_art_celebrate",
        "peeking" to "tm_xiaoshi_decay_peeking",
        "mushroomSulking" to "tm_xiaoshi_decay_mushroom_sulking",
        "cobwebGhost" to "tm_xiaoshi_decay_cobweb_ghost",
        "cardboardBox" to "tm_xiaoshi_decay_cardboard_box",
        "parcelUnbox" to "tm_xiaoshi_decay_parcel_unbox",
        "clockOutSprint" to "tm_xiaoshi_decay_clock_out_sprint",
        "coupleHeart" to "tm_xiaoshi_decay_couple_heart",
        "headPatBliss" to "tm_xiaoshi_decay_head_pat_bliss",
        "trophy" to "tm_xiaoshi_decay_trophy",
    )

    /**
     * Gives the classic PNG for a mood. It is the last live fallback before a caller's own
     * drawable, and for classic outfits it is the PNG composited into MOOD badges. A mood missing
     * here yields null, and callers drop to their next fallback.
     */
    private val moodDrawables by lazy {
        mapOf(
            XiaoShiMascotPainter.Mood.IDLE to R.drawable.tm_xiaoshi_art_idle,
            XiaoShiMascotPainter.Mood.HAPPY to R.drawable.tm_xiaoshi_art_happy,
            XiaoShiMascotPainter.Mood.THINKING to R.drawable.tm_xiaoshi_art_thinking,
            XiaoShiMascotPainter.Mood.SLEEPY to R.drawable.tm_xiaoshi_art_sleepy,
            XiaoShiMascotPainter.Mood.ALERT to R.drawable.tm_xiaoshi_art_alert,
            XiaoShiMascotPainter.Mood.CONCERNED to R.drawable.tm_xiaoshi_art_concerned,
            XiaoShiMascotPainter.Mood.EXCITED to R.drawable.tm_xiaoshi_art_excited,
            XiaoShiMascotPainter.Mood.SAD to R.drawable.tm_xiaoshi_art_sad,
            XiaoShiMascotPainter.Mood.ANGRY to R.drawable.tm_xiaoshi_art_angry,
        )
    }

    /**
     * Same keys as holidayAssetNames, with each id pointing at the drawable whose entry name is
     * the string there. resolveLiveDrawable reads this map while resolveLiveAssetName reads the
     * name map, so a holiday added to only one of them makes the two resolvers disagree.
     */
    private val holidayDrawables by lazy {
        mapOf(
            "newYearDay" to R.drawable.tm_xiaoshi_holiday_new_year_day,
            "lunarNewYear" to R.drawable.tm_xiaoshi_holiday_lunar_new_year,
            "lanternFestival" to R.drawable.tm_xiaoshi_holiday_lantern_festival,
            "valentine" to R.drawable.tm_xiaoshi_holiday_valentine,
            "whiteDay" to R.drawable.tm_xiaoshi_holiday_white_day,
            "worldSleepDay" to R.drawable.tm_xiaoshi_holiday_world_sleep_day,
            "sakuraPicnic" to R.drawable.tm_xiaoshi_holiday_sakura_picnic,
            "aprilFools" to R.drawable.tm_xiaoshi_holiday_april_fools,
            "childrenDay" to R.drawable.tm_xiaoshi_holiday_children_day,
            "mothersDay" to R.drawable.tm_xiaoshi_holiday_mothers_day,
            "may20Love" to R.drawable.tm_xiaoshi_holiday_may20_love,
            "dragonBoat" to R.drawable.tm_xiaoshi_holiday_dragon_boat,
            "fathersDay" to R.drawable.tm_xiaoshi_holiday_fathers_day,
            "summerBeach" to R.drawable.tm_xiaoshi_holiday_summer_beach,
            "qixi" to R.drawable.tm_xiaoshi_holiday_qixi,
            "catDay" to R.drawable.tm_xiaoshi_holiday_cat_day,
            "backToSchool" to R.drawable.tm_xiaoshi_holiday_back_to_school,
            "midAutumn" to R.drawable.tm_xiaoshi_holiday_mid_autumn,
            "halloween" to R.drawable.tm_xiaoshi_holiday_halloween,
            "double11" to R.drawable.tm_xiaoshi_holiday_double11,
            "thanksgiving" to R.drawable.tm_xiaoshi_holiday_thanksgiving,
            "winterSolstice" to R.drawable.tm_xiaoshi_holiday_winter_solstice,
            "christmas" to R.drawable.tm_xiaoshi_holiday_christmas,
            "christmasEveChimney" to R.drawable.tm_xiaoshi_holiday_christmas_eve_chimney,
            "newYearsEve" to R.drawable.tm_xiaoshi_holiday_new_years_eve,
            "userBirthday" to R.drawable.tm_xiaoshi_holiday_user_birthday,
            "appAnniversary" to R.drawable.tm_xiaoshi_holiday_app_anniversary,
        )
    }

    /**
     * Id mirror of poseAssetNames. It includes the absence-decay drawables, so an explicit or
     * fallback pose can name a decay scene directly, e.g. "trophy".
     */
    private val poseDrawables by lazy {
        mapOf(
            "idle" to R.drawable.tm_xiaoshi_art_idle,
            "happy" to R.drawable.tm_xiaoshi_art_happy,
            "thinking" to R.drawable.tm_xiaoshi_art_thinking,
            "sleepy" to R.drawable.tm_xiaoshi_art_sleepy,
            "alert" to R.drawable.tm_xiaoshi_art_alert,
            "concerned" to R.drawable.tm_xiaoshi_art_concerned,
            "excited" to R.drawable.tm_xiaoshi_art_excited,
            "sad" to R.drawable.tm_xiaoshi_art_sad,
            "angry" to R.drawable.tm_xiaoshi_art_angry,
            "cookieFeast" to R.drawable.tm_xiaoshi_art_cookie_feast,
            "streakLegend" to R.drawable.tm_xiaoshi_art_streak_legend,
            "melt" to R.drawable.tm_xiaoshi_art_melt,
            "expenseShock" to R.drawable.tm_xiaoshi_art_expense_shock,
            "plead" to R.drawable.tm_xiaoshi_art_plead,
            "cool" to R.drawable.tm_xiaoshi_art_cool,
            "cry" to R.drawable.tm_xiaoshi_art_cry,
            "goodnightBlanket" to R.drawable.tm_xiaoshi_art_goodnight_blanket,
            "celebrate" to R.drawable.tm_xiaoshi_art_celebrate,
            "peeking" to R.drawable.tm_xiaoshi_decay_peeking,
            "mushroomSulking" to R.drawable.tm_xiaoshi_decay_mushroom_sulking,
            "cobwebGhost" to R.drawable.tm_xiaoshi_decay_cobweb_ghost,
            "cardboardBox" to R.drawable.tm_xiaoshi_decay_cardboard_box,
            "parcelUnbox" to R.drawable.tm_xiaoshi_decay_parcel_unbox,
            "clockOutSprint" to R.drawable.tm_xiaoshi_decay_clock_out_sprint,
            "coupleHeart" to R.drawable.tm_xiaoshi_decay_couple_heart,
            "headPatBliss" to R.drawable.tm_xiaoshi_decay_head_pat_bliss,
            "trophy" to R.drawable.tm_xiaoshi_decay_trophy,
        )
    }

    /** Maps an Easter-egg key to its resource name. */
    internal val easterEggAssetNames = mapOf(
        "poked5Dizzy" to "tm_xiaoshi_art_melt",
        "overfedChubbyBall" to "tm_xiaoshi_art_cookie_feast",
        "combo10Aura" to "tm_xiaoshi_art_streak_legend",
        "periodCareWarmth" to "tm_xiaoshi_decay_head_pat_bliss",
        "lowBatteryCable" to "tm_xiaoshi_art_plead",
        "sleepPolice2am" to "tm_xiaoshi_art_goodnight_blanket",
        "parcelBuried" to "tm_xiaoshi_decay_parcel_unbox",
        "travelMode" to "tm_xiaoshi_holiday_sakura_picnic",
        "typhoonUmbrella" to "tm_xiaoshi_art_concerned",
        "endOfMonthBroke" to "tm_xiaoshi_art_expense_shock",
        "noExpense7DaysDetective" to "tm_xiaoshi_art_thinking",
        "mondayBlues" to "tm_xiaoshi_art_melt",
        "tgifFriday" to "tm_xiaoshi_art_celebrate",
        "overtime3Days" to "tm_xiaoshi_decay_clock_out_sprint",
        "earlyBird" to "tm_xiaoshi_art_happy",
        "afternoonTea" to "tm_xiaoshi_art_cookie_feast",
        "weekendLazy" to "tm_xiaoshi_art_sleepy",
    )

    /**
     * Id mirror of easterEggAssetNames. Several keys share one drawable: "poked5Dizzy" and
     * "mondayBlues" both give tm_xiaoshi_art_melt, and "travelMode" reuses a holiday drawable.
     */
    private val easterEggDrawables by lazy {
        mapOf(
            "poked5Dizzy" to R.drawable.tm_xiaoshi_art_melt,
            "overfedChubbyBall" to R.drawable.tm_xiaoshi_art_cookie_feast,
            "combo10Aura" to R.drawable.tm_xiaoshi_art_streak_legend,
            "periodCareWarmth" to R.drawable.tm_xiaoshi_decay_head_pat_bliss,
            "lowBatteryCable" to R.drawable.tm_xiaoshi_art_plead,
            "sleepPolice2am" to R.drawable.tm_xiaoshi_art_goodnight_blanket,
            "parcelBuried" to R.drawable.tm_xiaoshi_decay_parcel_unbox,
            "travelMode" to R.drawable.tm_xiaoshi_holiday_sakura_picnic,
            "typhoonUmbrella" to R.drawable.tm_xiaoshi_art_concerned,
            "endOfMonthBroke" to R.drawable.tm_xiaoshi_art_expense_shock,
            "noExpense7DaysDetective" to R.drawable.tm_xiaoshi_art_thinking,
            "mondayBlues" to R.drawable.tm_xiaoshi_art_melt,
            "tgifFriday" to R.drawable.tm_xiaoshi_art_celebrate,
            "overtime3Days" to R.drawable.tm_xiaoshi_decay_clock_out_sprint,
            "earlyBird" to R.drawable.tm_xiaoshi_art_happy,
            "afternoonTea" to R.drawable.tm_xiaoshi_art_cookie_feast,
            "weekendLazy" to R.drawable.tm_xiaoshi_art_sleepy,
        )
    }

    /**
     * Resource name for a streak risk. It returns null for an absent or
     * unknown risk so Easter eggs and poses render.
     */
    internal fun streakRiskAssetName(risk: String?): String? = when (risk) {
        "panic15m" -> "tm_xiaoshi_art_cry"
        "warn1h" -> "tm_xiaoshi_art_plead"
        "warn3h", "warn6h" -> "tm_xiaoshi_art_alert"
        "broken" -> "tm_xiaoshi_art_sad"
        "frozenSaved" -> "tm_xiaoshi_art_cool"
        else -> null
    }

    /**
     * Id counterpart of streakRiskAssetName with the same cases. "warn3h" and "warn6h" both give
     * the alert art. Null or any unlisted risk gives null, so resolveLiveDrawable moves on to the
     * Easter egg.
     */
    private fun streakRiskDrawable(risk: String?): Int? = when (risk) {
        "panic15m" -> R.drawable.tm_xiaoshi_art_cry
        "warn1h" -> R.drawable.tm_xiaoshi_art_plead
        "warn3h", "warn6h" -> R.drawable.tm_xiaoshi_art_alert
        "broken" -> R.drawable.tm_xiaoshi_art_sad
        "frozenSaved" -> R.drawable.tm_xiaoshi_art_cool
        else -> null
    }

    /**
     * Lower clamp for a rendered bitmap's edge in pixels. Because of it, a tiny or zero sizeDp
     * still yields a drawable bitmap.
     */
    private const val MIN_PX = 24
    /**
     * Upper clamp for a rendered bitmap's edge, readable by callers. It also caps each cached
     * ARGB_8888 bitmap at 288 × 288 × 4 = 331,776 bytes.
     */
    const val MAX_PX = 288
    /**
     * Shared by scaledResourceBitmap and bitmap. Their keys differ by prefix ("png|" versus an art
     * key), so scaled PNGs and painted art never collide. Bitmaps returned from here are reused
     * across calls and views, so callers must not recycle them or draw on them.
     */
    private val cache by lazy { ArtCache() }

    /** Only mascot drawables are owned by this adapter. */
    internal fun isMascot(resId: Int): Boolean = arts.containsKey(resId)

    /**
     * Rounds dp × density, then clamps to [24, 288]. At density 2.75, 96 dp gives 264 px and 120
     * dp gives 330, which clamps to 288. At any density, 0 dp clamps to 24.
     */
    internal fun pixelSize(sizeDp: Int, density: Float): Int =
        (sizeDp * density).roundToInt().coerceIn(MIN_PX, MAX_PX)

    /**
     * Resolves the asset name in priority order: explicit pose, absence decay,
     * holiday, streak risk, Easter egg, live pose, fallback pose.
     */
    @Suppress("ReturnCount")
    internal fun resolveLiveAssetName(
        live: WidgetXiaoShiLive?,
        nowMs: Long,
        explicitPose: String? = null,
        allowHoliday: Boolean = true,
        allowDecay: Boolean = true,
        fallbackPose: String? = null,
        lastInteractionEpoch: Long = 0L,
        riskOverride: String? = null,
        easterEggOverride: String? = null,
    ): String? {
        // A null or empty explicit pose is ignored. A non-empty one is looked up in the pose
        // names, then the holiday names, then the Easter-egg names, and it beats everything, decay
        // included. An unknown key falls through to the rest of the chain instead of returning
        // null.
        explicitPose?.takeIf(String::isNotEmpty)?.let { pose ->
            (poseAssetNames[pose] ?: holidayAssetNames[pose] ?: easterEggAssetNames[pose])
                ?.let { return it }
        }
        // Decay is checked before the null-live test, so XiaoShiAbsenceDecay.resolve receives live
        // even when it is null, together with the caller's lastInteractionEpoch.
        if (allowDecay) {
            when (
                XiaoShiAbsenceDecay.resolve(live, nowMs, lastInteractionEpoch)
            ) {
                // Each non-active decay stage returns its scene at once, ahead of holiday, streak
                // risk and Easter egg.
                XiaoShiAbsenceDecay.PEEKING -> return "tm_xiaoshi_decay_peeking"
                XiaoShiAbsenceDecay.MUSHROOM_SULKING ->
                    return "tm_xiaoshi_decay_mushroom_sulking"
                XiaoShiAbsenceDecay.COBWEB_GHOST ->
                    return "tm_xiaoshi_decay_cobweb_ghost"
                XiaoShiAbsenceDecay.CARDBOARD_BOX ->
                    return "tm_xiaoshi_decay_cardboard_box"
                // ACTIVE means no decay scene, so the normal chain below runs.
                XiaoShiAbsenceDecay.ACTIVE -> Unit
            }
        }
        // Without live state only the fallback pose can apply, because the holiday, streak and
        // Easter-egg steps all read fields of live.
        if (live == null) return fallbackPose?.takeIf(String::isNotEmpty)
            ?.let { poseAssetNames[it] ?: holidayAssetNames[it] ?: easterEggAssetNames[it] }
        // Holiday art needs both the caller's allowHoliday and live.holidayAutoDress. An overlay
        // key missing from holidayAssetNames is skipped rather than returned as null.
        if (allowHoliday && live.holidayAutoDress) {
            live.holidayOverlay?.let { holidayAssetNames[it] }?.let { return it }
        }
        // Streak risk, Easter egg and live pose are all gated by easterEggsEnabled. With it off,
        // the result comes straight from fallbackPose even when livePose is set.
        if (live.easterEggsEnabled) {
            // A non-null riskOverride replaces live.streakRisk, while null keeps the live value;
            // an unlisted override string maps to nothing and falls through. Example: live risk
            // "warn3h" with easterEgg "tgifFriday" returns tm_xiaoshi_art_alert, because risk is
            // checked before the egg.
            streakRiskAssetName(riskOverride ?: live.streakRisk)
                ?.let { return it }
            (easterEggOverride ?: live.easterEgg)
                ?.let { easterEggAssetNames[it] }?.let { return it }
            // The live pose is the last live field tried, after streak risk and Easter egg.
            live.livePose?.let { poseAssetNames[it] }?.let { return it }
        }
        // Uses the same lookup order as the explicit pose: pose, then holiday, then Easter egg. A
        // null or empty fallbackPose gives null.
        return fallbackPose?.takeIf(String::isNotEmpty)
            ?.let { poseAssetNames[it] ?: holidayAssetNames[it] ?: easterEggAssetNames[it] }
    }

    /**
     * Id twin of resolveLiveAssetName: the same steps in the same order, read from the drawable
     * maps. A change to the priority chain must be made in both, or the name and the image shown
     * will differ. Returns null when nothing matches, and callers supply their own fallbacks.
     */
    @Suppress("ReturnCount")
    private fun resolveLiveDrawable(
        live: WidgetXiaoShiLive?,
        nowMs: Long,
        explicitPose: String? = null,
        allowHoliday: Boolean = true,
        allowDecay: Boolean = true,
        fallbackPose: String? = null,
        lastInteractionEpoch: Long = 0L,
        riskOverride: String? = null,
        easterEggOverride: String? = null,
    ): Int? {
        explicitPose?.takeIf(String::isNotEmpty)?.let { pose ->
            (poseDrawables[pose] ?: holidayDrawables[pose] ?: easterEggDrawables[pose])
                ?.let { return it }
        }
        // Same decay stages and order as the name resolver, returning drawable ids instead of
        // entry names.
        if (allowDecay) {
            when (
                XiaoShiAbsenceDecay.resolve(live, nowMs, lastInteractionEpoch)
            ) {
                XiaoShiAbsenceDecay.PEEKING -> return R.drawable.tm_xiaoshi_decay_peeking
                XiaoShiAbsenceDecay.MUSHROOM_SULKING ->
                    return R.drawable.tm_xiaoshi_decay_mushroom_sulking
                XiaoShiAbsenceDecay.COBWEB_GHOST ->
                    return R.drawable.tm_xiaoshi_decay_cobweb_ghost
                XiaoShiAbsenceDecay.CARDBOARD_BOX ->
                    return R.drawable.tm_xiaoshi_decay_cardboard_box
                XiaoShiAbsenceDecay.ACTIVE -> Unit
            }
        }
        // Same rule as the name resolver: with no live state, only the fallback pose can apply.
        if (live == null) {
            return fallbackPose?.takeIf(String::isNotEmpty)
                ?.let { poseDrawables[it] ?: holidayDrawables[it] ?: easterEggDrawables[it] }
        }
        if (allowHoliday && live.holidayAutoDress) {
            live.holidayOverlay?.let { holidayDrawables[it] }?.let { return it }
        }
        if (live.easterEggsEnabled) {
            // Same override rule as the name resolver: a null riskOverride or easterEggOverride
            // keeps the live value.
            streakRiskDrawable(riskOverride ?: live.streakRisk)
                ?.let { return it }
            (easterEggOverride ?: live.easterEgg)
                ?.let { easterEggDrawables[it] }?.let { return it }
            live.livePose?.let { poseDrawables[it] }?.let { return it }
        }
        return fallbackPose?.takeIf(String::isNotEmpty)
            ?.let { poseDrawables[it] ?: holidayDrawables[it] ?: easterEggDrawables[it] }
    }

    /**
     * Entry point for placeholder drawables. For classic outfits, MOOD placeholders are repainted
     * as a tinted circle holding the mood PNG. FULL and FACE placeholders become whatever
     * resolveLiveDrawable picks, else the placeholder's mood PNG, else the placeholder itself.
     * Non-classic outfits ignore all live arguments and paint the placeholder's kind and mood.
     */
    fun set(
        context: Context,
        views: RemoteViews,
        viewId: Int,
        resId: Int,
        outfit: XiaoShiOutfit,
        sizeDp: Int,
        live: WidgetXiaoShiLive? = null,
        nowMs: Long = System.currentTimeMillis(),
        explicitPose: String? = null,
        allowHoliday: Boolean = true,
        allowDecay: Boolean = true,
        fallbackPose: String? = null,
        lastInteractionEpoch: Long = 0L,
        riskOverride: String? = null,
        easterEggOverride: String? = null,
    ) {
        // Ids not in arts bypass rendering entirely, so callers may pass any drawable through this
        // method.
        val art = arts[resId] ?: run {
            views.setImageViewResource(viewId, resId)
            return
        }
        // isClassic selects bundled PNG art. All other outfits are painted, so their palette and
        // wearables show.
        if (outfit.isClassic()) {
            if (art.kind == Kind.MOOD) {
                // The key holds only the mood, so placeholders of one mood share badge bitmaps.
                // bitmap still adds outfit, theme, size, resolved color and PNG id to the final
                // key.
                paint(
                    context = context,
                    views = views,
                    viewId = viewId,
                    fallbackRes = resId,
                    artKey = "mochiMood:${art.mood}",
                    art = art,
                    outfit = outfit,
                    sizeDp = sizeDp,
                    pngRes = moodDrawables[art.mood],
                )
            } else {
                // Every caller argument is forwarded, so live state and overrides take effect only
                // on this classic FULL/FACE path.
                views.setImageViewResource(
                    viewId,
                    resolveLiveDrawable(
                        live,
                        nowMs,
                        explicitPose,
                        allowHoliday,
                        allowDecay,
                        fallbackPose,
                        lastInteractionEpoch,
                        riskOverride,
                        easterEggOverride,
                    ) ?: moodDrawables[art.mood] ?: resId,
                )
            }
            // This return keeps classic outfits from reaching the painter call below.
            return
        }
        // artKey is the placeholder id, so each placeholder gets its own cache entries per outfit,
        // theme and size.
        paint(
            context = context,
            views = views,
            viewId = viewId,
            fallbackRes = resId,
            artKey = resId.toString(),
            art = art,
            outfit = outfit,
            sizeDp = sizeDp,
        )
    }

    /**
     * Like set, but chooses by mood name instead of placeholder id. If look names no Mood, it
     * delegates to set with fallback as the placeholder, passing explicitPose but leaving
     * allowHoliday, allowDecay and fallbackPose at their defaults. Classic outfits resolve live
     * art; other outfits paint a FULL or FACE figure of the mood, chosen by face.
     */
    fun setLook(
        context: Context,
        views: RemoteViews,
        viewId: Int,
        look: String,
        face: Boolean,
        fallback: Int,
        outfit: XiaoShiOutfit,
        sizeDp: Int,
        live: WidgetXiaoShiLive? = null,
        nowMs: Long = System.currentTimeMillis(),
        explicitPose: String? = null,
        fixedBounds: Boolean = true,
        lastInteractionEpoch: Long = 0L,
        riskOverride: String? = null,
        easterEggOverride: String? = null,
    ) {
        // The match ignores case, so "happy" and "HAPPY" both give HAPPY. A null or unknown look
        // goes to set.
        val mood = moodOf(look) ?: run {
            set(
                context,
                views,
                viewId,
                fallback,
                outfit,
                sizeDp,
                live,
                nowMs,
                explicitPose,
                lastInteractionEpoch = lastInteractionEpoch,
                riskOverride = riskOverride,
                easterEggOverride = easterEggOverride,
            )
            return
        }
        if (outfit.isClassic()) {
            // Holiday and decay are always allowed here and fallbackPose is null. After the live
            // chain, it drops to the mood's PNG and then to fallback.
            val drawable = resolveLiveDrawable(
                live,
                nowMs,
                explicitPose,
                lastInteractionEpoch = lastInteractionEpoch,
                riskOverride = riskOverride,
                easterEggOverride = easterEggOverride,
            ) ?: (moodDrawables[mood] ?: fallback)
            // When fixedBounds is true, the view scales the resource itself. When false,
            // paintResource renders a bitmap at the widget's pixel size, with light and dark
            // variants on API 31+.
            if (fixedBounds) {
                views.setImageViewResource(viewId, drawable)
            } else {
                paintResource(context, views, viewId, drawable, sizeDp)
            }
            return
        }
        // face selects the painter variant. The key below embeds it, so face and full renders of
        // one mood keep separate cache entries.
        val kind = if (face) Kind.FACE else Kind.FULL
        paint(
            context = context,
            views = views,
            viewId = viewId,
            fallbackRes = fallback,
            artKey = "look:$kind:$mood",
            art = Art(kind, mood),
            outfit = outfit,
            sizeDp = sizeDp,
        )
    }

    /**
     * Shows a named pose. For classic outfits, preferPoseOverLive sets where pose sits in the
     * chain: true passes it as explicitPose, ahead of decay and live state; false passes it as
     * fallbackPose, after everything live. Example: livePose "happy" with Easter eggs on and pose
     * "cool" shows happy art when false and cool art when true. Decay is off by default here.
     */
    fun setArt(
        context: Context,
        views: RemoteViews,
        viewId: Int,
        pose: String,
        fallbackMood: XiaoShiMascotPainter.Mood,
        fallbackDrawable: Int,
        outfit: XiaoShiOutfit,
        sizeDp: Int,
        live: WidgetXiaoShiLive? = null,
        nowMs: Long = System.currentTimeMillis(),
        allowHoliday: Boolean = true,
        allowDecay: Boolean = false,
        preferPoseOverLive: Boolean = false,
        lastInteractionEpoch: Long = 0L,
    ) {
        if (outfit.isClassic()) {
            // If nothing resolves, fallbackMood's PNG and then fallbackDrawable end the chain, so
            // the view always receives an image.
            views.setImageViewResource(
                viewId,
                resolveLiveDrawable(
                    live,
                    nowMs,
                    if (preferPoseOverLive) pose else null,
                    allowHoliday,
                    allowDecay,
                    if (preferPoseOverLive) null else pose,
                    lastInteractionEpoch,
                )
                    ?: poseDrawables[pose]
                    ?: holidayDrawables[pose]
                    ?: moodDrawables[fallbackMood]
                    ?: fallbackDrawable,
            )
            return
        }
        // Non-classic outfits ignore pose, live state and decay. The key depends only on
        // fallbackMood, so every pose with that mood shares one painted bitmap per outfit, theme
        // and size.
        paint(
            context = context,
            views = views,
            viewId = viewId,
            fallbackRes = fallbackDrawable,
            artKey = "art:$fallbackMood",
            art = Art(Kind.FULL, fallbackMood),
            outfit = outfit,
            sizeDp = sizeDp,
        )
    }

    /**
     * Compares enum names ignoring case. A null look becomes the empty string, which matches no
     * name, so the result is null.
     */
    internal fun moodOf(look: String?): XiaoShiMascotPainter.Mood? =
        XiaoShiMascotPainter.Mood.entries.firstOrNull {
            it.name.equals(look ?: "", ignoreCase = true)
        }

    /**
     * Sets a resource scaled to the widget size, with light and dark variants
     * on API 31+. Falls back to the unscaled resource if scaling fails.
     */
    private fun paintResource(
        context: Context,
        views: RemoteViews,
        viewId: Int,
        resId: Int,
        sizeDp: Int,
    ) {
        // Decoding, scaling and bitmap allocation all sit inside this try, so any caught failure
        // ends at the direct resource set at the bottom.
        try {
            val px = pixelSize(sizeDp, context.resources.displayMetrics.density)
            // RemoteViews.setIcon with a light and a dark Icon needs API 31. It lets the host
            // choose between the two by theme without a new widget update.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val light = scaledResourceBitmap(context, resId, dark = false, px)
                val dark = scaledResourceBitmap(context, resId, dark = true, px)
                // If either variant fails to decode, neither is used and the view gets the plain
                // resource.
                if (light != null && dark != null) {
                    views.setIcon(
                        viewId,
                        "setImageIcon",
                        Icon.createWithBitmap(light),
                        Icon.createWithBitmap(dark),
                    )
                    return
                }
            } else {
                // Before API 31 the view holds a single bitmap, so it is decoded for the night
                // mode in effect when this runs.
                scaledResourceBitmap(
                    context,
                    resId,
                    (context.resources.configuration.uiMode and
                        Configuration.UI_MODE_NIGHT_MASK) ==
                        Configuration.UI_MODE_NIGHT_YES,
                    px,
                )?.let {
                    views.setImageViewBitmap(viewId, it)
                    // Returning here skips the direct-resource fallback at the end.
                    return
                }
            }
        } catch (error: Throwable) {
            // OutOfMemoryError is handled as a rendering failure and falls back. Other VM errors,
            // such as StackOverflowError, are rethrown.
            if (error is VirtualMachineError && error !is OutOfMemoryError) throw error
            Log.w(
                "WelvoVelWidget",
                "XiaoShi PNG scaling failed; using direct resource",
                error,
            )
        }
        // Reached when no scaled bitmap was set: a decode returned null or a failure was caught.
        views.setImageViewResource(viewId, resId)
    }

    /**
     * Decodes resId under the light or dark configuration, scales it to a px-by-px square and
     * caches the result. Returns null only when decoding yields no bitmap. The returned bitmap is
     * the cached one and is shared.
     */
    private fun scaledResourceBitmap(
        context: Context,
        resId: Int,
        dark: Boolean,
        px: Int,
    ): Bitmap? {
        // dark and px are in the key because the same resource can decode to a different
        // night-qualified file and be scaled to different sizes.
        val key = "png|$resId|$dark|$px"
        cache[key]?.let { return it }
        // Decoding through the themed context picks night-qualified resources when dark is true,
        // whatever the device's current mode.
        val source = BitmapFactory.decodeResource(
            themedContext(context, dark).resources,
            resId,
        ) ?: return null
        // A decoded bitmap already px square is cached as is, without a copy.
        val scaled = if (source.width == px && source.height == px) {
            source
        } else {
            Bitmap.createScaledBitmap(source, px, px, true).also {
                // createScaledBitmap can return the source itself. Recycling only a distinct
                // source keeps the bitmap being cached intact.
                if (it !== source) source.recycle()
            }
        }
        cache.put(key, scaled)
        return scaled
    }

    /**
     * Renders art and sets it on the view. A caught failure sets fallbackRes instead, so the view
     * still shows an image. pngRes passes through to bitmap, where it decides between a PNG badge
     * and a drawn mood face for MOOD art.
     */
    private fun paint(
        context: Context,
        views: RemoteViews,
        viewId: Int,
        fallbackRes: Int,
        artKey: String,
        art: Art,
        outfit: XiaoShiOutfit,
        sizeDp: Int,
        pngRes: Int? = null,
    ) {
        try {
            val px = pixelSize(sizeDp, context.resources.displayMetrics.density)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Both variants are rendered at once, so a cold call costs two renders. Later
                // calls with the same key come from the cache.
                views.setIcon(
                    viewId,
                    "setImageIcon",
                    Icon.createWithBitmap(
                        bitmap(context, artKey, art, outfit, dark = false, px, pngRes),
                    ),
                    Icon.createWithBitmap(
                        bitmap(context, artKey, art, outfit, dark = true, px, pngRes),
                    ),
                )
            } else {
                // Before API 31 only the current night mode is rendered, using the same bitmap
                // cache.
                val dark = (context.resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
                views.setImageViewBitmap(
                    viewId,
                    bitmap(context, artKey, art, outfit, dark, px, pngRes),
                )
            }
        } catch (error: Throwable) {
            // Same error rule as paintResource: OutOfMemoryError falls back and other VM errors
            // are rethrown.
            if (error is VirtualMachineError && error !is OutOfMemoryError) throw error
            Log.w(
                "WelvoVelWidget",
                "XiaoShi outfit art failed; using the classic drawable",
                error,
            )
            views.setImageViewResource(viewId, fallbackRes)
        }
    }

    /**
     * Builds a px × px ARGB_8888 bitmap and memoises it. The key covers artKey, outfit skin,
     * accessory and accessories, theme, size, resolved mood color and pngRes. For a non-MOOD dark
     * render at 264 px, the key ends with "|true|264|0|null", since moodColor is 0 and pngRes is
     * absent.
     */
    private fun bitmap(
        context: Context,
        artKey: String,
        art: Art,
        outfit: XiaoShiOutfit,
        dark: Boolean,
        px: Int,
        pngRes: Int? = null,
    ): Bitmap {
        // Only MOOD art reads a color. It is resolved in the themed context, so dark renders get
        // the night color, and the resolved value is part of the key.
        val moodColor =
            if (art.kind == Kind.MOOD) moodColor(context, art.moodColorRes, dark) else 0
        val key = "$artKey|${outfit.skin}|${outfit.accessory}|" +
            "${outfit.accessories.joinToString(",")}|$dark|$px|$moodColor|$pngRes"
        // A cache hit returns the shared bitmap before any allocation or drawing.
        cache[key]?.let { return it }
        val image = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        val palette = outfit.colors(dark)
        val wearables = outfit.getWearables()
        val size = px.toFloat()
        val legacyClassic = outfit.isLegacyClassic()
        when (art.kind) {
            Kind.FULL -> XiaoShiMascotPainter.draw(
                canvas,
                size,
                art.mood,
                XiaoShiMascotPainter.Variant.FULL,
                palette,
                wearables,
                legacyClassic,
            )
            Kind.FACE -> XiaoShiMascotPainter.draw(
                canvas,
                size,
                art.mood,
                XiaoShiMascotPainter.Variant.FACE,
                palette,
                wearables,
                legacyClassic,
            )
            // With a decodable pngRes, a circle of the mood color fills the square and the PNG is
            // drawn over it. Otherwise the painter draws a mood face using the same color.
            Kind.MOOD -> {
                val source = pngRes?.let {
                    BitmapFactory.decodeResource(themedContext(context, dark).resources, it)
                }
                if (source != null) {
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                    paint.style = Paint.Style.FILL
                    paint.color = moodColor
                    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
                    // The PNG is inset 8% on each side: at 200 px it fills the square from 16 to
                    // 184.
                    val inset = size * 0.08f
                    canvas.drawBitmap(
                        source,
                        null,
                        RectF(inset, inset, size - inset, size - inset),
                        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
                    )
                    // The decoded PNG is only a drawing source and is never cached, so it is
                    // recycled once drawn into image.
                    source.recycle()
                } else {
                    XiaoShiMascotPainter.drawMoodFace(
                        canvas,
                        size,
                        art.mood,
                        moodColor,
                        palette,
                        wearables,
                        legacyClassic,
                    )
                }
            }
        }
        cache.put(key, image)
        return image
    }

    /**
     * Copies the configuration before changing uiMode, so the caller's context is left unchanged.
     * Only the night bits are replaced; other uiMode bits, such as the UI type, are kept.
     */
    private fun themedContext(context: Context, dark: Boolean): Context =
        Configuration(context.resources.configuration).let { config ->
            config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
                (if (dark) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO)
            context.createConfigurationContext(config)
        }

    /**
     * Looks up the color resource under the chosen theme, so a night-qualified color is used for
     * dark renders.
     */
    private fun moodColor(context: Context, colorRes: Int, dark: Boolean): Int =
        themedContext(context, dark).getColor(colorRes)

    /**
     * FULL and FACE map to the painter variants of the same names. MOOD is a colored circular
     * badge.
     */
    private enum class Kind { FULL, FACE, MOOD }
    /**
     * moodColorRes is a color resource id and is read only for MOOD. It stays 0 for FULL and FACE,
     * including the Art instances built in setLook and setArt.
     */
    private class Art(
        val kind: Kind,
        val mood: XiaoShiMascotPainter.Mood,
        val moodColorRes: Int = 0,
    )
}
