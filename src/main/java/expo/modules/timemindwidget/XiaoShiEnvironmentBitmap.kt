/*
 * Paints one ambient effect into a new bitmap sized from the widget's dp size and sets it on an
 * ImageView inside RemoteViews. apply picks the pixel scale and the view's visibility. paint then
 * draws the effect, sizing everything in multiples of that scale, and heart gives the outline the
 * hearts effect fills. Each call allocates a fresh bitmap.
 */
package expo.modules.timemindwidget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.widget.RemoteViews
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Paints a widget-sized overlay for an ambient effect into an ImageView: mushrooms, a cobweb,
 * cardboard, snowflakes, hearts, fireworks or sakura petals. NONE hides the overlay, so an effect
 * from an earlier render never stays.
 */
object XiaoShiEnvironmentBitmap {
  /** Longest bitmap edge in pixels, so the overlay stays small inside RemoteViews. */
  private const val MAX_EDGE_PX = 360

  /** Spots in fractions of the widget, shared by the scattered effects. */
  private val SPOTS = listOf(
    0.08f to 0.12f, 0.30f to 0.06f, 0.55f to 0.16f, 0.86f to 0.10f, 0.18f to 0.42f,
    0.92f to 0.46f, 0.06f to 0.78f, 0.40f to 0.88f, 0.70f to 0.80f, 0.94f to 0.90f,
  )

  /**
   * E.g. 300x150 dp at density 3: scale is min(3, 360/300) = 1.2, so the bitmap is 360x180 px. At
   * density 1 it stays 300x150.
   */
  fun apply(context: Context, views: RemoteViews, viewId: Int, effect: XiaoShiAmbientEffect, widthDp: Int, heightDp: Int) {
    // A zero or negative size also hides the view, so the scale below is never worked out from
    // such an edge.
    if (effect == XiaoShiAmbientEffect.NONE || widthDp <= 0 || heightDp <= 0) {
      views.setViewVisibility(viewId, View.GONE)
      return
    }
    val density = context.resources.displayMetrics.density
    val scale = minOf(density, MAX_EDGE_PX.toFloat() / max(widthDp, heightDp))
    // Bitmap.createBitmap throws for a zero width or height, hence the floor of 1 px.
    val w = (widthDp * scale).roundToInt().coerceAtLeast(1)
    val h = (heightDp * scale).roundToInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    paint(Canvas(bitmap), effect, w.toFloat(), h.toFloat(), scale)
    views.setImageViewBitmap(viewId, bitmap)
    // Setting VISIBLE after the image undoes a GONE left by an earlier NONE render.
    views.setViewVisibility(viewId, View.VISIBLE)
  }

  private fun paint(canvas: Canvas, effect: XiaoShiAmbientEffect, w: Float, h: Float, unit: Float) {
    val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = unit }
    when (effect) {
      // Three mushrooms stand on the bottom edge. Each has a stem 4 units wide and 10 tall, capped
      // by the top half of a 14 by 12 unit oval.
      XiaoShiAmbientEffect.MUSHROOMS -> listOf(0.12f, 0.80f, 0.92f).forEach { x ->
        fill.color = Color.rgb(0xF4, 0xE9, 0xD8)
        canvas.drawRect(x * w - 2 * unit, h - 10 * unit, x * w + 2 * unit, h, fill)
        fill.color = Color.rgb(0xD9, 0x48, 0x3B)
        canvas.drawArc(x * w - 7 * unit, h - 16 * unit, x * w + 7 * unit, h - 4 * unit, 180f, 180f, true, fill)
      }
      // A corner web from the top-left: five spokes 22.5 degrees apart over a quarter turn, with
      // radius 35% of the shorter side.
      XiaoShiAmbientEffect.COBWEB -> {
        line.color = Color.argb(150, 0xFF, 0xFF, 0xFF)
        val r = minOf(w, h) * 0.35f
        for (i in 0..4) {
          val a = Math.toRadians(i * 22.5)
          canvas.drawLine(0f, 0f, (cos(a) * r).toFloat(), (sin(a) * r).toFloat(), line)
        }
        // Arcs at one, two and three thirds of r sweep 0 to 90 degrees, the same quadrant as the
        // spokes since y grows downward.
        for (k in 1..3) canvas.drawArc(-r * k / 3, -r * k / 3, r * k / 3, r * k / 3, 0f, 90f, false, line)
      }
      XiaoShiAmbientEffect.CARDBOARD -> {
        fill.color = Color.argb(200, 0xB0, 0x84, 0x5A)
        canvas.drawRect(0f, h * 0.82f, w, h, fill)
        line.color = Color.argb(200, 0x7A, 0x55, 0x33)
        canvas.drawLine(w * 0.5f, h * 0.82f, w * 0.5f, h, line)
      }
      XiaoShiAmbientEffect.SNOWFLAKES -> {
        fill.color = Color.argb(220, 0xFF, 0xFF, 0xFF)
        SPOTS.forEach { (x, y) -> canvas.drawCircle(x * w, y * h, 2.5f * unit, fill) }
      }
      XiaoShiAmbientEffect.HEARTS -> {
        fill.color = Color.argb(200, 0xF0, 0x5A, 0x7E)
        // Only even indices get a heart, so five of the ten spots are used.
        SPOTS.forEachIndexed { i, (x, y) -> if (i % 2 == 0) canvas.drawPath(heart(x * w, y * h, 5 * unit), fill) }
      }
      XiaoShiAmbientEffect.FIREWORKS -> listOf(
        Triple(0.18f, 0.2f, Color.rgb(0xFF, 0xC1, 0x3B)),
        Triple(0.82f, 0.25f, Color.rgb(0x5A, 0xC8, 0xFA)),
      ).forEach { (x, y, color) ->
        line.color = color
        // Eight rays 45 degrees apart, each from 3 to 10 units out, leaving the burst's centre
        // empty.
        for (i in 0 until 8) {
          val a = Math.toRadians(i * 45.0)
          val cx = x * w
          val cy = y * h
          canvas.drawLine(
            cx + (cos(a) * 3 * unit).toFloat(), cy + (sin(a) * 3 * unit).toFloat(),
            cx + (cos(a) * 10 * unit).toFloat(), cy + (sin(a) * 10 * unit).toFloat(), line,
          )
        }
      }
      XiaoShiAmbientEffect.SAKURA -> {
        fill.color = Color.argb(210, 0xF8, 0xB7, 0xCD)
        // Only odd spots are used. At each, five circles of radius 2 units sit 2.5 units out at
        // 72-degree steps and overlap into one blossom.
        SPOTS.forEachIndexed { i, (x, y) ->
          if (i % 2 == 1) for (p in 0 until 5) {
            val a = Math.toRadians(p * 72.0)
            canvas.drawCircle(x * w + (cos(a) * 2.5 * unit).toFloat(), y * h + (sin(a) * 2.5 * unit).toFloat(), 2f * unit, fill)
          }
        }
      }
      XiaoShiAmbientEffect.NONE -> Unit
    }
  }

  /**
   * Starts at the bottom tip and curves up the left lobe to a dip half r above the centre, then
   * mirrors down the right lobe.
   */
  private fun heart(cx: Float, cy: Float, r: Float): Path = Path().apply {
    moveTo(cx, cy + r)
    cubicTo(cx - 2 * r, cy - 0.2f * r, cx - 0.8f * r, cy - 1.6f * r, cx, cy - 0.5f * r)
    cubicTo(cx + 0.8f * r, cy - 1.6f * r, cx + 2 * r, cy - 0.2f * r, cx, cy + r)
    close()
  }
}
