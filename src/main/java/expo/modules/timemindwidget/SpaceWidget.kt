/*
 * Builds the RemoteViews for a home-screen widget that shows one shared space and its chores for
 * today. render asks SpaceWidgetRules for a state. Any state other than Ready gets a notice card;
 * Ready picks a large, medium or small layout from the widget size and hands off to the matching
 * render method. Each of those methods measures text in dp through WelvoVelWidgetRenderer, lets
 * SpaceWidgetRules decide which rows or blocks fit, then fills rows built by row, avatar and
 * bindPill. Colors come from a per-kind Tone and go through setAccent or setColorRes, which branch
 * on the Android API level.
 */
package expo.modules.timemindwidget

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.RemoteViews
import java.text.NumberFormat
import java.util.GregorianCalendar
import java.util.Locale
import kotlin.math.max

internal object SpaceWidget {
  /**
   * Per-kind palette: a background drawable, plus one accent color for light mode and one for dark
   * mode; setAccent chooses between the two accents.
   */
  private data class Tone(
    val background: Int,
    val lightAccent: Int,
    val darkAccent: Int
  )

  /**
   * Text sizes in sp that are fed to the measuring helpers when estimating how tall each block
   * will be.
   */
  private const val MESSAGE_SP = 17f
  private const val STATUS_SP = 13f
  private const val DUE_SP = 13f
  private const val ROW_TITLE_SP = 15f
  private const val SINGLE_TITLE_SP = 24f
  private const val OPEN_MEDIUM_SP = 34f
  private const val OPEN_SMALL_SP = 40f
  private const val OPEN_WORDS_SP = 15f
  /**
   * Sizes in dp used in the height math. AVATAR_DP is the floor for a chore row's height,
   * PILL_PADDING_DP is added under the single-chore status, and HEADER_MASCOT_DP is the floor for
   * the header height.
   */
  private const val AVATAR_DP = 30
  private const val PILL_PADDING_DP = 8
  private const val CARD_PADDING_DP = 8
  private const val SINGLE_ROW_GAP_DP = 6
  private const val HEADER_MASCOT_DP = 22
  /**
   * Faded look for done chores. DONE_ALPHA is an image alpha out of 255, and the alpha byte of
   * DONE_INITIAL_COLOR is 0x73, which is also 115, so the disc and its white initial fade by the
   * same amount.
   */
  private const val DONE_ALPHA = 115
  private const val DONE_INITIAL_COLOR = 0x73FFFFFF

  private val FAMILY =
    Tone(R.drawable.tm_widget_space_family_bg, 0xFFB45309.toInt(), 0xFFFCD34D.toInt())
  private val CUSTOM =
    Tone(R.drawable.tm_widget_space_custom_bg, 0xFF0369A1.toInt(), 0xFF7DD3FC.toInt())

  /**
   * Any kind other than exactly "family" gets the custom palette, including an empty or unknown
   * kind.
   */
  private fun tone(kind: String): Tone =
    if (kind == "family") FAMILY else CUSTOM

  fun render(
    context: Context,
    state: WidgetState,
    width: Int,
    height: Int,
    now: Long
  ): RemoteViews {
    val labels = state.spaceLabels
    val today = SpaceWidgetRules.dayKey(now)
    // Only the Ready state draws chores; every other state returns the notice layout early.
    val spaceState = SpaceWidgetRules.state(state.signedIn, state.spaces, today)
    if (spaceState !is SpaceWidgetRules.State.Ready) {
      return renderNotice(context, state, spaceState)
    }
    // Height alone selects the large layout, so a widget at least 250 dp tall is large at any
    // width. Width only separates medium from small below that height.
    val large = height >= 250
    val medium = !large && CoupleWidgetRules.isMedium(width)
    val layout = when {
      large -> R.layout.tm_widget_space_large
      medium -> R.layout.tm_widget_space_medium
      else -> R.layout.tm_widget_space_small
    }
    val views = RemoteViews(context.packageName, layout)
    val tone = tone(spaceState.space.kind)
    applyChrome(context, views, spaceState, tone)
    applyHeader(views, spaceState.space.kind)
    views.setTextViewText(R.id.tm_space_title, spaceState.space.name)
    // The mascot face follows the mood of today's chores. It is 34 dp on the large layout and 32
    // dp otherwise, and live data is passed only when signed in.
    XiaoShiWidgetArt.set(
      context,
      views,
      R.id.tm_space_mascot,
      mascot(SpaceWidgetRules.mood(spaceState.chores)),
      state.xiaoshiOutfit,
      if (large) 34 else 32,
      if (state.signedIn) state.xiaoshiLive else null,
      now
    )
    // The open-count text is the "listOpen" label filled with a locale-formatted count. It is
    // empty when the count is zero or below, and the render methods treat empty as "hide the open
    // summary".
    val open = if (spaceState.space.openCount > 0) {
      labels.format(
        "listOpen",
        "count" to count(state.locale, spaceState.space.openCount)
      )
    } else {
      ""
    }
    // Spoken summary of the widget: the space name, then each chore as its title and status, then
    // the open text if any. The "nothingToday" label is added only when there are no chores and
    // nothing is open.
    views.setContentDescription(
      android.R.id.background,
      (listOf(spaceState.space.name) + spaceState.chores.map { chore ->
        "${chore.title}, ${SpaceWidgetRules.status(chore, labels)}"
      } + listOfNotNull(
        open.takeIf { it.isNotEmpty() },
        (if (spaceState.chores.isEmpty() && open.isEmpty()) labels.get("nothingToday") else null)
      )).joinToString(", ")
    )
    // Padding applies to both sides, so it is doubled before it is taken from the width and
    // height. availableHeight never drops below 0.
    val padding = WelvoVelWidgetRenderer.widgetPaddingDp(context) * 2
    val availableHeight = max(0, height - padding)
    // The header is at least as tall as the 22 dp mascot and grows with the measured height of the
    // space name at 15 sp.
    val headerHeight = max(
      HEADER_MASCOT_DP,
      WelvoVelWidgetRenderer.textHeightDp(context, 15f, spaceState.space.name)
    )
    if (large) {
      renderLarge(
        context,
        views,
        state,
        spaceState,
        tone,
        open,
        availableHeight,
        headerHeight,
        (width - padding).coerceAtLeast(1),
        today
      )
      return views
    }
    if (medium) {
      // Medium splits the width into two columns with a 12 dp gap. With width 320 and padding 24,
      // each column gets (320 − 24 − 12) / 2 = 142 dp, and never less than 1.
      renderMedium(
        context,
        views,
        state,
        spaceState,
        tone,
        open,
        availableHeight,
        headerHeight,
        ((width - padding - 12) / 2).coerceAtLeast(1),
        today
      )
      return views
    }
    renderSmall(
      context,
      views,
      state,
      spaceState,
      tone,
      open,
      availableHeight,
      headerHeight,
      (width - padding).coerceAtLeast(1),
      today
    )
    return views
  }

  /**
   * Fills the large layout. A summary strip holds the open count and the next due chore, and below
   * it go as many chore rows as fit, or a nothing-today row when there are no chores.
   */
  private fun renderLarge(
    context: Context,
    views: RemoteViews,
    state: WidgetState,
    ready: SpaceWidgetRules.State.Ready,
    tone: Tone,
    open: String,
    availableHeight: Int,
    headerHeight: Int,
    width: Int,
    today: String
  ) {
    val labels = state.spaceLabels
    val kind = ready.space.kind
    val dueTitle = ready.space.nextDueTitle
    val dueDay = ready.space.nextDueDay
    // The due line shows only when both the next due title and the next due day exist. It is the
    // title, a middle dot, then the "dueOn" label holding a short localized date.
    val due = if (dueTitle != null && dueDay != null) {
      "$dueTitle · ${
        labels.format("dueOn", "date" to shortDate(state.locale, dueDay))
      }"
    } else {
      ""
    }
    // openParts splits the "listOpen" template so the number can be drawn on its own. When it
    // returns null, the plain formatted text goes into tm_space_list instead of the split
    // tm_space_open view.
    val openParts = open.takeIf { it.isNotEmpty() }
      ?.let { SpaceWidgetRules.openParts(labels.get("listOpen")) }
    views.setViewVisibility(
      R.id.tm_space_summary_strip,
      visible(open.isNotEmpty() || due.isNotEmpty())
    )
    views.setViewVisibility(
      R.id.tm_space_open,
      visible(open.isNotEmpty() && openParts != null)
    )
    views.setViewVisibility(
      R.id.tm_space_list,
      visible(open.isNotEmpty() && openParts == null)
    )
    if (openParts != null) {
      bindOpen(context, views, state, ready.space, openParts, tone)
    } else {
      views.setTextViewText(R.id.tm_space_list, open)
    }
    views.setTextViewText(R.id.tm_space_due, due)
    views.setViewVisibility(R.id.tm_space_due, visible(due.isNotEmpty()))
    // Every row is sized to the tallest chore: title height plus status height, never below the 30
    // dp avatar. A 20 dp title with a 17 dp status gives 37; with no chores the result is 0.
    val rowHeight = ready.chores.maxOfOrNull { chore ->
      val contentHeight = (
        WelvoVelWidgetRenderer.textHeightDp(
          context,
          ROW_TITLE_SP,
          chore.title
        ) +
          WelvoVelWidgetRenderer.textHeightDp(
            context,
            STATUS_SP,
            SpaceWidgetRules.status(chore, labels)
          )
      )
      max(
        AVATAR_DP,
        contentHeight
      )
    } ?: 0
    // Space left for rows: subtract the header, 36 dp for the strip when it is shown, and 16 dp
    // more, with a floor of 48. For 300 dp available and a 22 dp header with the strip shown, 300
    // − 22 − 36 − 16 = 226.
    val listHeight = (
      availableHeight -
        headerHeight -
        (if (open.isNotEmpty() || due.isNotEmpty()) 36 else 0) -
        16
      ).coerceAtLeast(48)
    // SpaceWidgetRules sets the row count from the chore count, the list height minus 8, the row
    // height and the last two arguments. Only that many chores are shown, in list order.
    val count = SpaceWidgetRules.mediumRows(
      ready.chores.size,
      listHeight - 8,
      rowHeight,
      1,
      6
    )
    // The container is cleared first so it holds only the rows added in this pass. The index > 0
    // flag gives every row except the first a divider.
    views.removeAllViews(R.id.tm_space_rows)
    ready.chores.take(count).forEachIndexed { index, chore ->
      views.addView(
        R.id.tm_space_rows,
        row(
          context,
          state,
          ready.space.id,
          today,
          labels,
          chore,
          kind,
          tone,
          index > 0
        )
      )
    }
    // The rows and the nothing row never show together. The nothing icon is tinted with the accent
    // through setColorFilter.
    views.setViewVisibility(R.id.tm_space_rows, visible(ready.chores.isNotEmpty()))
    views.setViewVisibility(R.id.tm_space_nothing_row, visible(ready.chores.isEmpty()))
    views.setTextViewText(R.id.tm_space_nothing, labels.get("nothingToday"))
    setAccent(
      context,
      views,
      R.id.tm_space_nothing_icon,
      tone,
      "setColorFilter"
    )
  }

  /**
   * Fills the small layout, which shows one of three blocks chosen by
   * SpaceWidgetRules.smallLayout: two chore rows, one large chore with a status pill, or a
   * message. All three heights are measured first so the rules can pick the block that fits.
   */
  private fun renderSmall(
    context: Context,
    views: RemoteViews,
    state: WidgetState,
    ready: SpaceWidgetRules.State.Ready,
    tone: Tone,
    open: String,
    availableHeight: Int,
    headerHeight: Int,
    width: Int,
    today: String
  ) {
    val labels = state.spaceLabels
    val chores = ready.chores
    val kind = ready.space.kind
    // Height of the first two chores stacked, each at least the avatar height, plus 9 dp. Two 37
    // dp rows give 37 + 37 + 9 = 83; one chore gives its row plus 9, and no chores give 9.
    val pairHeight = chores.take(2).sumOf { chore ->
      val titleHeight = WelvoVelWidgetRenderer.textHeightDp(
        context,
        ROW_TITLE_SP,
        chore.title
      )
      val statusHeight = WelvoVelWidgetRenderer.textHeightDp(
        context,
        STATUS_SP,
        SpaceWidgetRules.status(chore, labels)
      )
      max(
        AVATAR_DP,
        titleHeight +
          statusHeight
      )
    } + 9
    val choreTitle = chores.firstOrNull()?.title
    // The first chore's title at 24 sp may take one or two lines. Without any chore this is 1.
    val titleLines = choreTitle?.let { title ->
      WelvoVelWidgetRenderer.textLines(
        context,
        title,
        SINGLE_TITLE_SP,
        width
      ).coerceIn(
        1,
        2
      )
    } ?: 1
    // Single-block height is the title height times its lines, a 6 dp gap, then the status pill at
    // no less than the avatar height. A 32 dp title on 2 lines with a 17 dp status gives 64 + 6 +
    // max(30, 25) = 100. It is 0 when there are no chores.
    val singleHeight = choreTitle?.let { title ->
      val titleHeight = WelvoVelWidgetRenderer.textHeightDp(
        context,
        SINGLE_TITLE_SP,
        title
      ) * titleLines
      val pillHeight = max(
        AVATAR_DP,
        WelvoVelWidgetRenderer.textHeightDp(
          context,
          STATUS_SP,
          SpaceWidgetRules.status(chores.first(), labels)
        ) + PILL_PADDING_DP
      )
      titleHeight +
        SINGLE_ROW_GAP_DP +
        pillHeight
    } ?: 0
    val openParts = open.takeIf { it.isNotEmpty() }
      ?.let { SpaceWidgetRules.openParts(labels.get("listOpen")) }
    // The message falls back to "nothingToday" only when the open text is empty.
    val emptyMessage = open.ifEmpty { labels.get("nothingToday") }
    // With split open parts, the height is the taller of two measurements: the big number,
    // measured on a single "0" at 40 sp, and the words at 15 sp. Otherwise it is the message's
    // line height times one or two lines.
    val messageHeight = if (openParts != null) {
      max(
        WelvoVelWidgetRenderer.textHeightDp(
          context,
          OPEN_SMALL_SP,
          "0"
        ),
        WelvoVelWidgetRenderer.textHeightDp(
          context,
          OPEN_WORDS_SP,
          open
        )
      )
    } else {
      val textHeight = WelvoVelWidgetRenderer.textHeightDp(
        context,
        MESSAGE_SP,
        emptyMessage
      )
      val lines = WelvoVelWidgetRenderer.textLines(
        context,
        emptyMessage,
        MESSAGE_SP,
        width
      ).coerceIn(
        1,
        2
      )
      lines * textHeight
    }
    val layout = SpaceWidgetRules.smallLayout(
      chores.size,
      availableHeight,
      headerHeight,
      pairHeight,
      singleHeight,
      messageHeight
    )
    val mode = layout.mode
    views.setViewVisibility(R.id.tm_space_header, visible(layout.showHeader))
    views.setViewVisibility(
      R.id.tm_space_pair,
      visible(mode == SpaceWidgetRules.SmallMode.PAIR)
    )
    // The spacer shows in every mode except PAIR. In MESSAGE mode, either the split open view or
    // the plain message shows, depending on whether the template could be split.
    views.setViewVisibility(
      R.id.tm_space_spacer,
      visible(mode != SpaceWidgetRules.SmallMode.PAIR)
    )
    views.setViewVisibility(
      R.id.tm_space_single,
      visible(mode == SpaceWidgetRules.SmallMode.SINGLE)
    )
    views.setViewVisibility(
      R.id.tm_space_open,
      visible(
        mode == SpaceWidgetRules.SmallMode.MESSAGE &&
          openParts != null
      )
    )
    views.setViewVisibility(
      R.id.tm_space_message,
      visible(
        mode == SpaceWidgetRules.SmallMode.MESSAGE &&
          openParts == null
      )
    )
    // Both containers are cleared before children are appended, so a mode that adds nothing leaves
    // them empty.
    views.removeAllViews(R.id.tm_space_pair)
    views.removeAllViews(R.id.tm_space_single_avatar)
    when (mode) {
      SpaceWidgetRules.SmallMode.PAIR -> chores.take(2).forEachIndexed { index, chore ->
        views.addView(
          R.id.tm_space_pair,
          row(
            context,
            state,
            ready.space.id,
            today,
            labels,
            chore,
            kind,
            tone,
            index > 0
          )
        )
      }
      // SINGLE shows only the first chore. A done chore's title is struck through and uses the
      // secondary text color.
      SpaceWidgetRules.SmallMode.SINGLE -> chores.firstOrNull()?.let { chore ->
        views.setTextViewText(R.id.tm_space_single_title, title(chore))
        setColorRes(
          context,
          views,
          R.id.tm_space_single_title,
          if (chore.done) {
            R.color.tm_widget_text_secondary
          } else {
            R.color.tm_widget_text_primary
          }
        )
        // When the header is hidden and the single block still does not fit, the title is held to
        // one line. Otherwise it keeps the one or two lines it was measured with.
        views.setInt(
          R.id.tm_space_single_title,
          "setMaxLines",
          if (!layout.showHeader &&
            availableHeight < singleHeight
          ) {
            1
          } else {
            titleLines
          }
        )
        views.addView(
          R.id.tm_space_single_avatar,
          avatar(
            context,
            labels,
            chore,
            kind
          )
        )
        bindPill(
          context,
          views,
          chore,
          labels,
          kind,
          tone
        )
        // The pill completes the chore only when the user is signed in, the chore is not already
        // done, and both its id and period are non-empty. Today's key is passed along with them.
        if (state.signedIn && !chore.done && !chore.id.isNullOrEmpty() && !chore.period.isNullOrEmpty()) {
          views.setOnClickPendingIntent(
            R.id.tm_space_pill,
            WelvoVelWidgetRenderer.completeSpaceChore(
              context,
              state.ownerId,
              ready.space.id,
              chore.id,
              chore.period,
              today
            )
          )
        }
      }
      SpaceWidgetRules.SmallMode.MESSAGE -> {
        if (openParts != null) {
          bindOpen(context, views, state, ready.space, openParts, tone)
        } else {
          views.setTextViewText(R.id.tm_space_message, emptyMessage)
        }
      }
    }
  }

  /**
   * Fills the medium layout. A left block holds the header, open count and due line, each shown or
   * hidden by SpaceWidgetRules.mediumLeft from the heights measured here; the chore rows sit
   * beside it.
   */
  private fun renderMedium(
    context: Context,
    views: RemoteViews,
    state: WidgetState,
    ready: SpaceWidgetRules.State.Ready,
    tone: Tone,
    open: String,
    availableHeight: Int,
    headerHeight: Int,
    columnWidth: Int,
    today: String
  ) {
    val labels = state.spaceLabels
    val kind = ready.space.kind
    val dueTitle = ready.space.nextDueTitle
    val dueDay = ready.space.nextDueDay
    val due = if (dueTitle != null && dueDay != null) {
      "$dueTitle · ${
        labels.format("dueOn", "date" to shortDate(state.locale, dueDay))
      }"
    } else {
      ""
    }
    val openParts = open.takeIf { it.isNotEmpty() }
      ?.let { SpaceWidgetRules.openParts(labels.get("listOpen")) }
    // Open-block height is 0 when nothing is open. For the split form it is the taller of the big
    // number at 34 sp and the words, which may wrap to one or two lines of the column width. For
    // plain text it is one or two lines at 17 sp.
    val openHeight = when {
      open.isEmpty() -> 0
      openParts != null -> max(
        WelvoVelWidgetRenderer.textHeightDp(
          context,
          OPEN_MEDIUM_SP,
          "0"
        ),
        WelvoVelWidgetRenderer.textHeightDp(
          context,
          OPEN_WORDS_SP,
          open
        ) *
          WelvoVelWidgetRenderer.textLines(
            context,
            open,
            OPEN_WORDS_SP,
            columnWidth
          ).coerceIn(
            1,
            2
          )
      )
      else -> {
        val textHeight = WelvoVelWidgetRenderer.textHeightDp(
          context,
          MESSAGE_SP,
          open
        )
        val lines = WelvoVelWidgetRenderer.textLines(
          context,
          open,
          MESSAGE_SP,
          columnWidth
        ).coerceIn(
          1,
          2
        )
        lines * textHeight
      }
    }
    // The due height is 0 when there is no due line, so an absent line claims no space.
    val left = SpaceWidgetRules.mediumLeft(
      availableHeight,
      headerHeight,
      openHeight,
      if (due.isEmpty()) 0 else WelvoVelWidgetRenderer.textHeightDp(context, DUE_SP, due)
    )
    // Unlike the large layout, visibility here follows mediumLeft rather than only whether the
    // text is empty, so a block can be dropped when it does not fit.
    views.setViewVisibility(R.id.tm_space_header, visible(left.showHeader))
    views.setViewVisibility(
      R.id.tm_space_open,
      visible(left.showList && openParts != null)
    )
    views.setViewVisibility(
      R.id.tm_space_list,
      visible(left.showList && openParts == null)
    )
    if (openParts != null) {
      bindOpen(context, views, state, ready.space, openParts, tone)
    } else {
      views.setTextViewText(R.id.tm_space_list, open)
    }
    views.setTextViewText(R.id.tm_space_due, due)
    views.setViewVisibility(R.id.tm_space_due, visible(left.showDue))
    val rowHeight = ready.chores.maxOfOrNull { chore ->
      val contentHeight = (
        WelvoVelWidgetRenderer.textHeightDp(
          context,
          ROW_TITLE_SP,
          chore.title
        ) +
          WelvoVelWidgetRenderer.textHeightDp(
            context,
            STATUS_SP,
            SpaceWidgetRules.status(chore, labels)
          )
      )
      max(
        AVATAR_DP,
        contentHeight
      )
    } ?: 0
    // The row count uses the available height minus 8 and the tallest row's height, with 1 as the
    // last argument passed.
    val count = SpaceWidgetRules.mediumRows(
      ready.chores.size,
      availableHeight - 8,
      rowHeight,
      1
    )
    views.removeAllViews(R.id.tm_space_rows)
    ready.chores.take(count).forEachIndexed { index, chore ->
      views.addView(
        R.id.tm_space_rows,
        row(
          context,
          state,
          ready.space.id,
          today,
          labels,
          chore,
          kind,
          tone,
          index > 0
        )
      )
    }
    views.setViewVisibility(R.id.tm_space_rows, visible(ready.chores.isNotEmpty()))
    views.setViewVisibility(R.id.tm_space_nothing_row, visible(ready.chores.isEmpty()))
    views.setTextViewText(R.id.tm_space_nothing, labels.get("nothingToday"))
    setAccent(
      context,
      views,
      R.id.tm_space_nothing_icon,
      tone,
      "setColorFilter"
    )
  }

  /**
   * Draws one title-and-text card for every non-Ready state. Only Locked carries a space, so only
   * it uses a space name and kind. Other states fall back to the "title" label and the family
   * kind, and so to the family palette.
   */
  private fun renderNotice(
    context: Context,
    state: WidgetState,
    spaceState: SpaceWidgetRules.State
  ): RemoteViews {
    val labels = state.spaceLabels
    val views = RemoteViews(context.packageName, R.layout.tm_widget_space_notice)
    val locked = spaceState as? SpaceWidgetRules.State.Locked
    val kind = locked?.space?.kind ?: "family"
    applyChrome(context, views, spaceState, tone(kind))
    val title = locked?.space?.name ?: labels.get("title")
    // The signed-out text comes from state.labels and the other texts from the space labels. The
    // last branch is reached only for a state not listed here.
    val body = when (spaceState) {
      SpaceWidgetRules.State.SignedOut -> state.labels.get("signedOut")
      SpaceWidgetRules.State.Empty -> labels.get("create")
      is SpaceWidgetRules.State.Locked -> labels.get("locked")
      else -> "WelvoVel"
    }
    // The tile color follows headerTone for the kind. The glyph is a lock when locked, a plus when
    // empty, and the group glyph otherwise.
    views.setInt(
      R.id.tm_space_notice_icon,
      "setBackgroundResource",
      if (SpaceWidgetRules.headerTone(kind) == SpaceWidgetRules.Tone.ORANGE) {
        R.drawable.tm_widget_icon_tile_orange_large
      } else {
        R.drawable.tm_widget_icon_tile_blue_large
      }
    )
    views.setImageViewResource(
      R.id.tm_space_notice_icon,
      when (spaceState) {
        is SpaceWidgetRules.State.Locked -> R.drawable.tm_widget_glyph_lock
        SpaceWidgetRules.State.Empty -> R.drawable.tm_widget_glyph_plus
        else -> R.drawable.tm_widget_space_ic_group
      }
    )
    views.setTextViewText(R.id.tm_space_notice_title, title)
    views.setTextViewText(R.id.tm_space_notice_text, body)
    views.setContentDescription(
      android.R.id.background,
      "$title, $body"
    )
    return views
  }

  /**
   * Sets the tone's background and what a tap on the whole widget does: a deep link when
   * SpaceWidgetRules.url returns one for the state, otherwise open the app. The elvis branch runs
   * only when the url is null, because the let block never yields null.
   */
  private fun applyChrome(
    context: Context,
    views: RemoteViews,
    spaceState: SpaceWidgetRules.State,
    tone: Tone
  ) {
    views.setInt(
      android.R.id.background,
      "setBackgroundResource",
      tone.background
    )
    SpaceWidgetRules.url(spaceState)?.let { url ->
      views.setOnClickPendingIntent(
        android.R.id.background,
        WelvoVelWidgetRenderer.deepLink(context, url)
      )
    } ?: views.setOnClickPendingIntent(
      android.R.id.background,
      WelvoVelWidgetRenderer.openApp(context)
    )
  }

  /**
   * The header tile and glyph depend on headerTone being ORANGE, not on the kind string directly.
   * ORANGE gets an orange tile with a house glyph; anything else gets a blue tile with the group
   * glyph.
   */
  private fun applyHeader(views: RemoteViews, kind: String) {
    val family = SpaceWidgetRules.headerTone(kind) == SpaceWidgetRules.Tone.ORANGE
    views.setInt(
      R.id.tm_space_icon,
      "setBackgroundResource",
      if (family) {
        R.drawable.tm_widget_icon_tile_orange
      } else {
        R.drawable.tm_widget_icon_tile_blue
      }
    )
    views.setImageViewResource(
      R.id.tm_space_icon,
      if (family) R.drawable.tm_widget_glyph_house else R.drawable.tm_widget_space_ic_group
    )
  }

  /**
   * Each mood maps to one face drawable. The when has no else branch, so every Mood value must be
   * listed here.
   */
  private fun mascot(mood: SpaceWidgetRules.Mood): Int = when (mood) {
    SpaceWidgetRules.Mood.ALERT -> R.drawable.tm_widget_xiaoshi_face_alert
    SpaceWidgetRules.Mood.SLEEPY -> R.drawable.tm_widget_xiaoshi_face_sleepy
    SpaceWidgetRules.Mood.HAPPY -> R.drawable.tm_widget_xiaoshi_face_happy
    SpaceWidgetRules.Mood.IDLE -> R.drawable.tm_widget_xiaoshi_face_idle
  }

  private fun disc(tone: SpaceWidgetRules.Tone): Int = when (tone) {
    SpaceWidgetRules.Tone.RED -> R.drawable.tm_widget_avatar_disc_red
    SpaceWidgetRules.Tone.ORANGE -> R.drawable.tm_widget_avatar_disc_orange
    SpaceWidgetRules.Tone.GREEN -> R.drawable.tm_widget_avatar_disc_green
    SpaceWidgetRules.Tone.MINT -> R.drawable.tm_widget_avatar_disc_mint
    SpaceWidgetRules.Tone.PINK -> R.drawable.tm_widget_avatar_disc_pink
    SpaceWidgetRules.Tone.BLUE -> R.drawable.tm_widget_avatar_disc_blue
    SpaceWidgetRules.Tone.INDIGO -> R.drawable.tm_widget_avatar_disc_indigo
    SpaceWidgetRules.Tone.PURPLE -> R.drawable.tm_widget_avatar_disc_purple
  }

  /**
   * Builds a chore's avatar disc. Its color comes from avatarTone, and its initial comes from the
   * "me" label for the user's own chores or from who otherwise. A done chore fades the disc and
   * initial and shows a check badge. Only an unfinished chore of the user's own gets the ring, so
   * done takes precedence over mine.
   */
  private fun avatar(
    context: Context,
    labels: SpaceLabels,
    chore: WidgetSpaceChore,
    kind: String
  ): RemoteViews {
    val views = RemoteViews(context.packageName, R.layout.tm_widget_space_avatar)
    val family = kind == "family"
    views.setImageViewResource(
      R.id.tm_space_avatar_disc,
      disc(
        SpaceWidgetRules.avatarTone(
          chore.who,
          chore.mine,
          kind
        )
      )
    )
    views.setTextViewText(
      R.id.tm_space_avatar_initial,
      SpaceWidgetRules.initial(if (chore.mine) labels.get("me") else chore.who)
    )
    if (chore.done) {
      views.setInt(R.id.tm_space_avatar_disc, "setImageAlpha", DONE_ALPHA)
      views.setTextColor(R.id.tm_space_avatar_initial, DONE_INITIAL_COLOR)
      views.setImageViewResource(
        R.id.tm_space_avatar_badge,
        if (family) {
          R.drawable.tm_widget_avatar_disc_family
        } else {
          R.drawable.tm_widget_avatar_disc_custom
        }
      )
      views.setViewVisibility(R.id.tm_space_avatar_badge, View.VISIBLE)
      views.setViewVisibility(R.id.tm_space_avatar_badge_check, View.VISIBLE)
    } else if (chore.mine) {
      views.setImageViewResource(
        R.id.tm_space_avatar_ring,
        if (family) {
          R.drawable.tm_widget_avatar_ring_family
        } else {
          R.drawable.tm_widget_avatar_ring_custom
        }
      )
      views.setViewVisibility(R.id.tm_space_avatar_ring, View.VISIBLE)
    }
    return views
  }

  /**
   * Builds one chore row: an avatar, the title (struck through when done), and the status. The
   * status is bold and accent-tinted when highlighted. The divider flag comes from the caller's
   * index, so the first row has no divider.
   */
  private fun row(
    context: Context,
    state: WidgetState,
    spaceId: String,
    today: String,
    labels: SpaceLabels,
    chore: WidgetSpaceChore,
    kind: String,
    tone: Tone,
    divider: Boolean
  ): RemoteViews {
    val views = RemoteViews(context.packageName, R.layout.tm_widget_space_row)
    views.setViewVisibility(R.id.tm_space_row_divider, visible(divider))
    views.addView(
      R.id.tm_space_row_avatar,
      avatar(
        context,
        labels,
        chore,
        kind
      )
    )
    views.setTextViewText(R.id.tm_space_row_title, title(chore))
    if (chore.done) {
      setColorRes(
        context,
        views,
        R.id.tm_space_row_title,
        R.color.tm_widget_text_secondary
      )
    }
    views.setTextViewText(
      R.id.tm_space_row_status,
      statusText(chore, labels)
    )
    if (SpaceWidgetRules.highlighted(chore)) {
      setAccent(context, views, R.id.tm_space_row_status, tone)
    }
    // Tap-to-complete follows the same rule as the single pill. Rows for done chores, or for
    // chores missing an id or period, get no completion intent.
    if (state.signedIn && !chore.done && !chore.id.isNullOrEmpty() && !chore.period.isNullOrEmpty()) {
      views.setOnClickPendingIntent(
        R.id.tm_space_row,
        WelvoVelWidgetRenderer.completeSpaceChore(
          context,
          state.ownerId,
          spaceId,
          chore.id,
          chore.period,
          today
        )
      )
    }
    return views
  }

  /**
   * Styles the single-chore status pill. The background is the plain card unless highlighted, in
   * which case it is the family or custom pill. Highlighted status text takes the space background
   * color; done status text takes the accent and shows an accent-tinted check; anything else uses
   * secondary text.
   */
  private fun bindPill(
    context: Context,
    views: RemoteViews,
    chore: WidgetSpaceChore,
    labels: SpaceLabels,
    kind: String,
    tone: Tone
  ) {
    val family = kind == "family"
    val highlighted = SpaceWidgetRules.highlighted(chore)
    views.setInt(
      R.id.tm_space_pill,
      "setBackgroundResource",
      when {
        !highlighted -> R.drawable.tm_widget_space_pill_card
        family -> R.drawable.tm_widget_space_pill_family
        else -> R.drawable.tm_widget_space_pill_custom
      }
    )
    views.setTextViewText(
      R.id.tm_space_single_status,
      SpaceWidgetRules.status(chore, labels)
    )
    views.setViewVisibility(
      R.id.tm_space_pill_check,
      visible(chore.done)
    )
    if (highlighted) {
      setColorRes(
        context,
        views,
        R.id.tm_space_single_status,
        if (family) {
          R.color.tm_widget_space_family_background
        } else {
          R.color.tm_widget_space_custom_background
        }
      )
    } else if (chore.done) {
      setAccent(
        context,
        views,
        R.id.tm_space_single_status,
        tone
      )
      setAccent(
        context,
        views,
        R.id.tm_space_pill_check,
        tone,
        "setColorFilter"
      )
    } else {
      setColorRes(
        context,
        views,
        R.id.tm_space_single_status,
        R.color.tm_widget_text_secondary
      )
    }
  }

  /**
   * Writes the split open label: the prefix, hidden when empty, then the locale-formatted count in
   * the accent color, then the suffix. The number always comes from space.openCount.
   */
  private fun bindOpen(
    context: Context,
    views: RemoteViews,
    state: WidgetState,
    space: WidgetSpace,
    parts: SpaceWidgetRules.OpenParts,
    tone: Tone
  ) {
    views.setTextViewText(R.id.tm_space_open_prefix, parts.prefix)
    views.setViewVisibility(
      R.id.tm_space_open_prefix,
      visible(parts.prefix.isNotEmpty())
    )
    views.setTextViewText(
      R.id.tm_space_open_number,
      count(state.locale, space.openCount)
    )
    setAccent(context, views, R.id.tm_space_open_number, tone)
    views.setTextViewText(R.id.tm_space_open_suffix, parts.suffix)
  }

  /**
   * Done titles get a strikethrough across the whole string; other titles are returned unchanged.
   */
  private fun title(chore: WidgetSpaceChore): CharSequence {
    if (!chore.done) return chore.title
    return SpannableString(chore.title).apply {
      setSpan(
        StrikethroughSpan(),
        0,
        length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
      )
    }
  }

  /**
   * The whole status is bolded only for highlighted chores, matching the accent tint that row
   * applies.
   */
  private fun statusText(
    chore: WidgetSpaceChore,
    labels: SpaceLabels
  ): CharSequence {
    val status = SpaceWidgetRules.status(chore, labels)
    if (!SpaceWidgetRules.highlighted(chore)) return status
    return SpannableString(status).apply {
      setSpan(
        StyleSpan(Typeface.BOLD),
        0,
        length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
      )
    }
  }

  /**
   * Uses GONE rather than INVISIBLE, so hidden blocks take no space in the layout.
   */
  private fun visible(show: Boolean): Int = if (show) View.VISIBLE else View.GONE

  /**
   * Kotlin's infix and binds tighter than ==, so uiMode is masked before it is compared with
   * UI_MODE_NIGHT_YES.
   */
  private fun night(context: Context): Boolean =
    context.resources.configuration.uiMode and
      Configuration.UI_MODE_NIGHT_MASK ==
      Configuration.UI_MODE_NIGHT_YES

  /**
   * From API level S, both colors go to setColorInt and the host picks light or dark itself. Below
   * S, night mode is read at render time, so the chosen color stays until the widget is rendered
   * again.
   */
  private fun setAccent(
    context: Context,
    views: RemoteViews,
    viewId: Int,
    tone: Tone,
    method: String = "setTextColor"
  ) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      views.setColorInt(
        viewId,
        method,
        tone.lightAccent,
        tone.darkAccent
      )
    } else {
      views.setInt(
        viewId,
        method,
        if (night(context)) tone.darkAccent else tone.lightAccent
      )
    }
  }

  /**
   * From API level S, the color resource is passed as a color state list the host resolves. Below
   * S, it is resolved once here with context.getColor.
   */
  private fun setColorRes(
    context: Context,
    views: RemoteViews,
    viewId: Int,
    colorRes: Int
  ) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      views.setColorStateList(
        viewId,
        "setTextColor",
        colorRes
      )
    } else {
      views.setTextColor(viewId, context.getColor(colorRes))
    }
  }

  /**
   * Formats with the locale's integer style, so grouping separators and digits follow the locale.
   */
  private fun count(locale: Locale, value: Int): String =
    NumberFormat.getIntegerInstance(locale).format(value)

  /**
   * Turns a dash-separated year-month-day key into a localized month-and-day string; a key that
   * does not yield exactly three integers is returned as is. clear() drops the fields the
   * constructor filled from the current time. The month is lowered by one because Calendar months
   * start at zero, and the hour is set to 12.
   */
  private fun shortDate(locale: Locale, key: String): String {
    val parts = key.split("-").mapNotNull(String::toIntOrNull)
    if (parts.size != 3) return key
    val calendar = GregorianCalendar()
    calendar.clear()
    calendar.set(parts[0], parts[1] - 1, parts[2], 12, 0)
    return WelvoVelWidgetRenderer.formatDate(
      locale,
      "Md",
      calendar.timeInMillis
    )
  }
}
