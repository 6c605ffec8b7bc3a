/*
 * Builds the RemoteViews for the parcel widget panel from a WidgetState, a size in dp and the
 * current time. render is the only entry point. The signed-out and empty-list cases go through
 * showNotice and return early. Otherwise render gets rows, a layout plan and gap sizes from
 * ParcelWidgetRules, then fills the rows container with pair rows whose tiles come from tileView
 * or cellView. Text sizes are measured through WelvoVelWidgetRenderer, and those measurements
 * drive both the plan and each tile's font size.
 */
package expo.modules.timemindwidget

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import kotlin.math.ceil

/** 包裹主题面板渲染：未登录/空列表提示，按尺寸排布的快码瓦片与无障碍标签。 */
internal object ParcelWidget {
    fun render(
        context: Context,
        state: WidgetState,
        width: Int,
        height: Int,
        now: Long,
    ): RemoteViews {
        fun textHeight(sp: Float, text: String): Int =
            WelvoVelWidgetRenderer.textHeightDp(context, sp, text)

        fun textWidth(sp: Float, text: String): Int =
            WelvoVelWidgetRenderer.textWidthDp(context, text, sp)

        val views = RemoteViews(context.packageName, R.layout.tm_widget_parcels)
        val labels = state.parcelLabels
        val title = labels["title"]
        views.setTextViewText(R.id.tm_parcel_title, title)
        // Clearing the container records a reset action, so tiles from an earlier update don't
        // pile up when these views are applied over an existing layout.
        views.removeAllViews(R.id.tm_parcel_rows)

        // When signed out, the whole card opens the app rather than the parcel deep link, the
        // notice replaces the rows, and the header is hidden.
        if (!state.signedIn) {
            views.setOnClickPendingIntent(android.R.id.background, WelvoVelWidgetRenderer.openApp(context))
            showNotice(context, views, state, labels["signedOut"], happy = false, nowMs = now)
            views.setViewVisibility(R.id.tm_parcel_header, View.GONE)
            return views
        }
        views.setViewVisibility(R.id.tm_parcel_header, View.VISIBLE)
        // 背景点击：整卡跳转包裹主题
        views.setOnClickPendingIntent(android.R.id.background, WelvoVelWidgetRenderer.deepLink(context, ParcelWidgetRules.PARCELS_URL))

        // A null parcel list counts as empty, and rows are derived against now. The count and
        // mascot therefore follow the derived rows, not the raw parcel list.
        val rows = ParcelWidgetRules.rows(state.parcels ?: emptyList(), now)
        views.setTextViewText(R.id.tm_parcel_count, if (rows.isEmpty()) "" else rows.size.toString())
        // 包裹 mascot：包裹数 ≥3 时用 double11 形态，否则用 parcelUnbox
        views.setViewVisibility(R.id.tm_parcel_mascot, if (rows.isEmpty()) View.GONE else View.VISIBLE)
        if (rows.isNotEmpty()) {
            // With 2 rows the art is "parcelUnbox"; from 3 rows on it is "double11". The same flag
            // is also passed both as-is and inverted in the trailing boolean arguments.
            val manyParcels = rows.size >= 3
            XiaoShiWidgetArt.setArt(
                context, views, R.id.tm_parcel_mascot,
                if (manyParcels) "double11" else "parcelUnbox",
                XiaoShiMascotPainter.Mood.EXCITED,
                R.drawable.tm_widget_ic_parcel,
                state.xiaoshiOutfit, 26, state.xiaoshiLive,
                now, !manyParcels, false, manyParcels,
            )
        }
        // The empty case uses the happy notice, and its accessibility label joins the title with
        // the empty-state text.
        if (rows.isEmpty()) {
            showNotice(context, views, state, labels["empty"], happy = true, nowMs = now)
            views.setContentDescription(android.R.id.background, "$title, ${labels["empty"]}")
            return views
        }
        // Both visibilities are set explicitly, so the list state never depends on the layout's
        // defaults or on a notice shown by an earlier update.
        views.setViewVisibility(R.id.tm_parcel_empty, View.GONE)
        views.setViewVisibility(R.id.tm_parcel_rows, View.VISIBLE)

        // 容器内容区 = 扣除 padding 后的可用宽高
        val padDp = WelvoVelWidgetRenderer.widgetPaddingDp(context) * 2
        // For example, width 180 with a padding of 8 gives padDp 16 and contentW 164. Width is
        // floored at 1 because it later sizes tiles, while height may drop to 0.
        val contentW = (width - padDp).coerceAtLeast(1)
        val contentH = (height - padDp).coerceAtLeast(0)
        val headerHeight = maxOf(
            22, // 标题行最小高度兜底
            textHeight(15f, title),
            textHeight(15f, rows.size.toString()),
        )
        // The first row's code is the sample measured for every candidate style. The lambda
        // returns a tile's code height: the text height at that style's codeSp plus top and bottom
        // padding. A null plan returns the views with the header and rows visible but no tiles
        // added.
        val codeSample = rows.first().code
        val plan = ParcelWidgetRules.plan(
            ParcelWidgetRules.family(width, height),
            rows.size,
            contentH,
            headerHeight,
        ) { style -> textHeight(style.codeSp, codeSample) + style.padding * 2 } ?: return views

        views.setViewVisibility(R.id.tm_parcel_header, if (plan.showHeader) View.VISIBLE else View.GONE)
        // 标题区与行区分隔（gap 为 dp，换算为 px）
        val density = context.resources.displayMetrics.density
        // The gap is in dp and is used twice. Converted to px it becomes the rows' top padding,
        // e.g. 6dp at density 2.75 gives ceil(16.5) = 17px. In dp it is subtracted when splitting
        // columns.
        val gap = ParcelWidgetRules.gap(plan.style)
        views.setViewPadding(
            R.id.tm_parcel_rows, 0,
            if (plan.showHeader) ceil(gap * density).toInt() else 0, 0, 0,
        )
        // With two columns each slot gets half of what remains after one gap, e.g. (164 - 6) / 2 =
        // 79dp.
        val tileSlotWidth = if (plan.columns == 1) contentW else ((contentW - gap) / 2).coerceAtLeast(1)
        val tileH = ParcelWidgetRules.tileHeight(plan, contentH, headerHeight)
        val gapLayout = if (plan.style == ParcelWidgetRules.TileStyle.CELL)
            R.layout.tm_widget_parcel_gap_small else R.layout.tm_widget_parcel_gap

        // Only plan.shown rows are drawn, grouped into chunks of plan.columns. A gap view goes
        // before every chunk except the first and between tiles inside a chunk. CELL uses the
        // smaller gap layout.
        rows.take(plan.shown).chunked(plan.columns).forEachIndexed { index, chunk ->
            if (index > 0) views.addView(R.id.tm_parcel_rows, RemoteViews(context.packageName, gapLayout))
            val pair = RemoteViews(context.packageName, R.layout.tm_widget_parcel_pair)
            chunk.forEachIndexed { columnIndex, row ->
                if (columnIndex > 0) pair.addView(R.id.tm_parcel_pair, RemoteViews(context.packageName, gapLayout))
                pair.addView(
                    R.id.tm_parcel_pair,
                    if (plan.style == ParcelWidgetRules.TileStyle.CELL) {
                        cellView(context, row, width = tileSlotWidth)
                    } else {
                        tileView(context, state, row, plan.style, width = tileSlotWidth, height = tileH)
                    },
                )
            }
            // 末行不满时补间隔与空白格，保持各列宽度一致
            if (chunk.size < plan.columns) {
                pair.addView(R.id.tm_parcel_pair, RemoteViews(context.packageName, gapLayout))
                pair.addView(R.id.tm_parcel_pair, RemoteViews(context.packageName, R.layout.tm_widget_parcel_blank))
            }
            views.addView(R.id.tm_parcel_rows, pair)
        }

        // The label counts all rows, including any beyond plan.shown that were not drawn.
        views.setContentDescription(android.R.id.background, "$title, ${rows.size}")
        return views
    }

    /** 瓦片形态：快码为主，依次放代取点、到期文字与完成按钮。 */
    private fun tileView(
        context: Context,
        state: WidgetState,
        row: ParcelWidgetRules.Row,
        style: ParcelWidgetRules.TileStyle,
        width: Int,
        height: Int,
    ): RemoteViews {
        // Builds one full tile. The font size depends on width, and the place, due text and done
        // button are dropped as height runs out.
        val views = RemoteViews(context.packageName, R.layout.tm_widget_parcel_row)
        // 快码字号按扣除内边距后的宽度缩放（宽度留 8% 余量）
        val codeWidth = (width - style.padding * 2).coerceAtLeast(1)
        // The predicate accepts a size when the measured code width plus 8% fits. For example,
        // 60dp becomes 64 in integer math and must be at most codeWidth.
        val codeSp = ParcelWidgetRules.codeSp(style) { sp ->
            WelvoVelWidgetRenderer.textWidthDp(context, row.code, sp) * 108 / 100 <= codeWidth
        }
        views.setTextViewText(R.id.tm_parcel_code, row.code)
        views.setTextViewTextSize(R.id.tm_parcel_code, TypedValue.COMPLEX_UNIT_SP, codeSp)
        // 按实测行高逐段扣减：快码 > 代取点 > 到期文字
        val codeHeight = WelvoVelWidgetRenderer.textHeightDp(context, codeSp, row.code) + style.padding * 2
        val dueText = row.dueText.orEmpty()
        val dueHeight = if (dueText.isEmpty()) 0 else WelvoVelWidgetRenderer.textHeightDp(context, 13f, dueText) + 2
        val placeHeight = if (row.place.isEmpty()) 0 else WelvoVelWidgetRenderer.textHeightDp(context, 15f, row.place) + 2
        // Place is shown only if code plus place fits. Due is then checked against code plus the
        // shown place, so due can appear without place. For example, with height 60, code 40,
        // place 22 and due 18, 62 fails while 58 passes.
        val showPlace = row.place.isNotEmpty() && codeHeight + placeHeight <= height
        val showDue = dueText.isNotEmpty() && codeHeight + (if (showPlace) placeHeight else 0) + dueHeight <= height
        views.setTextViewText(R.id.tm_parcel_place, row.place)
        views.setViewVisibility(R.id.tm_parcel_place, if (showPlace) View.VISIBLE else View.GONE)

        // 完成按钮：已登录、代取点可见且有包裹 id 时显示
        val canComplete = state.signedIn && showPlace && row.parcelId.isNotEmpty()
        views.setViewVisibility(R.id.tm_parcel_done, if (canComplete) View.VISIBLE else View.GONE)
        if (canComplete) {
            views.setOnClickPendingIntent(
                R.id.tm_parcel_done,
                WelvoVelWidgetRenderer.completeTask(context, state.ownerId, row.parcelId),
            )
            views.setContentDescription(
                R.id.tm_parcel_done,
                state.labels.format("complete", "title" to row.code),
            )
        }

        // Both due views get the same text, and the overdue flag decides which one may become
        // visible, so at most one shows.
        views.setTextViewText(R.id.tm_parcel_due, dueText)
        views.setTextViewText(R.id.tm_parcel_due_overdue, dueText)
        views.setViewVisibility(
            R.id.tm_parcel_due,
            if (showDue && !row.overdue) View.VISIBLE else View.GONE,
        )
        views.setViewVisibility(
            R.id.tm_parcel_due_overdue,
            if (showDue && row.overdue) View.VISIBLE else View.GONE,
        )

        // Place is included in the label even when it is hidden for lack of height.
        views.setContentDescription(
            R.id.tm_parcel_row,
            listOf(row.code, row.place, dueText).filter { it.isNotEmpty() }.joinToString(", "),
        )
        return views
    }

    /** 方格形态：单行快码，尾部放到期文字或代取点。 */
    private fun cellView(
        context: Context, row: ParcelWidgetRules.Row, width: Int,
    ): RemoteViews {
        val style = ParcelWidgetRules.TileStyle.CELL
        val views = RemoteViews(context.packageName, R.layout.tm_widget_parcel_cell)
        // Builds a compact one-line tile. 20dp of the width is reserved, and the trailing text is
        // the due text if present, otherwise the place.
        val labelWidth = (width - 20).coerceAtLeast(1)
        val dueText = row.dueText.orEmpty()
        val trailing = if (dueText.isEmpty()) row.place else dueText
        // The reserve is the trailing width plus 10%, plus 6. For example, 30dp gives 33 + 6 = 39.
        val trailingReserve = if (trailing.isEmpty()) 0
            else WelvoVelWidgetRenderer.textWidthDp(context, trailing, 13f) * 110 / 100 + 6
        // With width 100, labelWidth is 80; a 35dp code gives 37 + 39 = 76, which fits at the
        // default size. An empty trailing text never counts as fitting, so such cells always go
        // through the codeSp search.
        val codeFits = trailing.isNotEmpty() &&
            WelvoVelWidgetRenderer.textWidthDp(context, row.code, style.codeSp) * 108 / 100 + trailingReserve <= labelWidth
        val codeSp = if (codeFits) style.codeSp else ParcelWidgetRules.codeSp(style) { sp ->
            WelvoVelWidgetRenderer.textWidthDp(context, row.code, sp) * 108 / 100 <= labelWidth
        }
        // 放不下尾部文字时，过期状态改由快码的过期样式表示
        val overdue = !codeFits && row.overdue
        // Both code views get the same text and size, so switching between them never changes the
        // layout.
        listOf(R.id.tm_parcel_code, R.id.tm_parcel_code_overdue).forEach { id ->
            views.setTextViewText(id, row.code)
            views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, codeSp)
        }
        views.setViewVisibility(R.id.tm_parcel_code, if (overdue) View.GONE else View.VISIBLE)
        views.setViewVisibility(R.id.tm_parcel_code_overdue, if (overdue) View.VISIBLE else View.GONE)
        views.setTextViewText(R.id.tm_parcel_place, row.place)
        views.setTextViewText(R.id.tm_parcel_due, dueText)
        views.setTextViewText(R.id.tm_parcel_due_overdue, dueText)

        // 放得下时显示到期文字，没有到期文字则显示代取点；放不下时只显示快码。
        views.setViewVisibility(R.id.tm_parcel_place, if (codeFits && dueText.isEmpty()) View.VISIBLE else View.GONE)
        views.setViewVisibility(
            R.id.tm_parcel_due,
            if (codeFits && dueText.isNotEmpty() && !row.overdue) View.VISIBLE else View.GONE,
        )
        views.setViewVisibility(
            R.id.tm_parcel_due_overdue,
            if (codeFits && dueText.isNotEmpty() && row.overdue) View.VISIBLE else View.GONE,
        )
        views.setContentDescription(
            R.id.tm_parcel_row,
            listOf(row.code, row.place, dueText).filter { it.isNotEmpty() }.joinToString(", "),
        )
        return views
    }

    /**
     * Hides the rows and shows the notice with its art. The live state is passed only when signed
     * in. The background label set here is overwritten by the empty path in render with the title
     * plus text.
     */
    private fun showNotice(
        context: Context, views: RemoteViews, state: WidgetState, text: String, happy: Boolean, nowMs: Long,
    ) {
        views.setViewVisibility(R.id.tm_parcel_rows, View.GONE)
        views.setViewVisibility(R.id.tm_parcel_empty, View.VISIBLE)
        XiaoShiWidgetArt.setArt(
            context, views, R.id.tm_parcel_empty_icon,
            if (happy) "happy" else "parcelUnbox",
            if (happy) XiaoShiMascotPainter.Mood.HAPPY else XiaoShiMascotPainter.Mood.IDLE,
            if (happy) R.drawable.tm_widget_done else R.drawable.tm_widget_ic_parcel,
            state.xiaoshiOutfit, 44,
            if (state.signedIn) state.xiaoshiLive else null,
            nowMs, true, false, happy,
        )
        views.setTextViewText(R.id.tm_parcel_empty_text, text)
        views.setContentDescription(android.R.id.background, text)
    }
}
