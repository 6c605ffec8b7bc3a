/*
 * Holds the full snapshot a widget renders. Owner, tasks, labels and locale are always required,
 * while each feature section is either nullable, so a write can leave it out, or falls back to a
 * default such as an empty list, an empty set, a labels object built from null, or the classic
 * outfit. Calendar weeks start from weekday 1 unless a write sets otherwise. Sign-in status is
 * derived from the owner id alone, not stored separately.
 */
package expo.modules.timemindwidget

import java.util.Locale

/**
 * State rendered by the widget. Nullable sections may be missing from a write.
 */
class WidgetState(
  val ownerId: String,
  val tasks: List<WidgetTask>,
  val labels: WidgetLabels,
  val locale: Locale,
  val calendarDays: List<WidgetCalendarDay>? = null,
  val calendarFirstWeekday: Int = 1,
  val calendarLabels: WidgetCalendarLabels = WidgetCalendarLabels(null),
  val anniversaryAccess: String? = null,
  val anniversaries: List<WidgetAnniversary> = emptyList(),
  val anniversaryLabels: AnniversaryLabels = AnniversaryLabels(null),
  val lifeClock: LifeClockSettings? = null,
  val lifeClockLabels: LifeClockLabels = LifeClockLabels(null),
  val lifeClockAccess: String? = null,
  val workCountdown: WorkCountdownSettings? = null,
  val workCountdownLabels: WorkCountdownLabels = WorkCountdownLabels(null),
  val goals: List<WidgetGoal>? = null,
  val goalLabels: GoalLabels = GoalLabels(null),
  val parcels: List<WidgetParcel>? = null,
  val parcelLabels: ParcelLabels = ParcelLabels(null),
  val couple: WidgetCouple? = null,
  val coupleLabels: CoupleLabels = CoupleLabels(null),
  val spaces: List<WidgetSpace>? = null,
  val spaceLabels: SpaceLabels = SpaceLabels(null),
  // category id -> colour.
  val categoryColors: Map<String, Int> = emptyMap(),
  // Defaults to the classic outfit.
  val xiaoshiOutfit: XiaoShiOutfit = XiaoShiOutfit.CLASSIC,
  val xiaoshi: WidgetXiaoShi = WidgetXiaoShi.EMPTY,
  val xiaoshiStreak: WidgetXiaoShiStreak? = null,
  val xiaoshiLive: WidgetXiaoShiLive? = null,
  val mood: WidgetMoodSnapshot? = null,
  val uiState: WidgetUIStateData = WidgetUIStateData(),
  val queuedCompletionDays: Set<String> = emptySet(),
  val assistantName: String? = null,
  val assistantAvatarBase64: String? = null,
) {
  // Computed on each read, so it always follows ownerId: an empty owner id such as "" gives false,
  // and any other string, even blank spaces, gives true.
  val signedIn: Boolean get() = ownerId.isNotEmpty()
}
