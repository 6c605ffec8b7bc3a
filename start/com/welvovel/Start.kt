// The app's start under Robolectric (its host here): starts MainApplication and MainActivity as the
// launcher does, then plays the JavaScript side. Run: see README ("Start").
package com.welvovel

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.RemoteViewsAdapter
import android.widget.RemoteViewsService
import android.widget.TextView
import expo.modules.ExpoReactHost
import expo.modules.kotlin.JsValues
import expo.modules.timemindwidget.WidgetKind
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.xmlpull.v1.XmlPullParser

/**
 * Native graphics mode gives draw real pixels to write out as PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    // setup() runs create through resume, so the ReactActivity chain starts the host and gives it
    // the current activity.
    Robolectric.buildActivity(MainActivity::class.java).setup()
    idle()
    val appContext = (app.reactHost as ExpoReactHost).appContext
    // Prints one JSON line for every event a module sends, from here on.
    appContext.eventListeners += { module, name, body ->
      println(JsValues.stringify(mapOf("event" to name, "module" to module, "body" to body)))
    }
    val calls = property("calls")
    // Without a calls file, lists each module's function names instead.
    if (calls == null) {
      appContext.modules.forEach { (name, module) ->
        println(JsValues.stringify(mapOf("module" to name, "functions" to module.second.functions.keys.toList())))
      }
    }
    // One JSON object per non-blank line: with "observe", starts observing that event and moves
    // on; otherwise calls "function" with "args" (default "[]").
    calls?.let { File(it).readLines() }.orEmpty().filter { it.isNotBlank() }.forEach { line ->
      val call = JSONObject(line)
      val module = call.getString("module")
      val observe = call.optString("observe")
      if (observe.isNotEmpty()) {
        appContext.startObserving(module, observe)
        idle()
        println(JsValues.stringify(mapOf("observing" to observe, "module" to module)))
        return@forEach
      }
      val function = call.getString("function")
      val promise = appContext.call(module, function, call.optJSONArray("args")?.toString() ?: "[]")
      val deadline = System.currentTimeMillis() + 5_000
      // Idles at least once, then keeps idling every 10 ms until the promise settles or 5 s pass;
      // a call still open then prints {"pending":true}.
      do idle() while (!promise.settled && System.currentTimeMillis() < deadline && sleep())
      println("""{"call":"$module.$function","outcome":${promise.toJson()}}""")
    }
    // Widgets are placed after every call, so they show the state the calls left.
    property("widgets")?.split(',')?.forEach { place(it.trim()) }
  }

  /**
   * Unset, blank, or still beginning with "${" (an unsubstituted placeholder) all count as absent.
   */
  private fun property(name: String) =
    System.getProperty(name).orEmpty().takeUnless { it.isBlank() || it.startsWith("\${") }

  /**
   * Places a widget kind on the home screen as a launcher does (allocate an id, bind the provider
   * with the size options its info gives, let the system send APPWIDGET_UPDATE), then prints what
   * it shows and writes a picture of it to target/widgets/<kind>.png.
   */
  private fun place(kind: String) {
    val app = RuntimeEnvironment.getApplication()
    // An unknown kind throws NoSuchElementException from first.
    val provider = ComponentName(app, WidgetKind.entries.first { it.kind == kind }.provider)
    val manager = AppWidgetManager.getInstance(app)
    shadowOf(manager).setAllowedToBindAppWidgets(true)
    // Robolectric's host hands out the id it is given; pin requests count up from 1, so the
    // placed widgets take their own ids from FIRST_ID upwards.
    val host = AppWidgetHost(app, HOST_ID)
    // Successive placements take ids 1000, 1001 and so on.
    shadowOf(host).setAppWidgetIdToAllocate(FIRST_ID + placed++)
    val id = host.allocateAppWidgetId()
    val (width, height) = minSize(app, provider)
    val density = app.resources.displayMetrics.density
    val options = Bundle().apply {
      // minSize gives pixels; the options want dp, truncated: 250 px at density 2.0 is 125 dp. Min
      // and max are equal, so the provider sees one fixed size.
      putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, (width / density).toInt())
      putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, (width / density).toInt())
      putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, (height / density).toInt())
      putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, (height / density).toInt())
    }
    manager.bindAppWidgetIdIfAllowed(id, provider, options)
    app.sendBroadcast(
      Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
    )
    idle()
    val view = shadowOf(manager).getViewFor(id)
    // No view means the provider set none for this id.
    if (view == null) {
      println(JsValues.stringify(mapOf("widget" to kind, "shows" to null)))
      return
    }
    val texts = mutableListOf<String>()
    val lists = mutableListOf<Map<String, Any?>>()
    collect(app, view, texts, lists)
    val picture = draw(view, kind, width, height)
    println(JsValues.stringify(mapOf("widget" to kind, "texts" to texts, "lists" to lists, "picture" to picture)))
  }

  private fun minSize(app: Context, provider: ComponentName): Pair<Int, Int> {
    val info = app.packageManager.getReceiverInfo(provider, PackageManager.GET_META_DATA)
    val parser = info.loadXmlMetaData(app.packageManager, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)
    // Skips to the first start tag, the provider element holding minWidth and minHeight.
    while (parser.next() != XmlPullParser.START_TAG) continue
    val attributes = app.obtainStyledAttributes(Xml.asAttributeSet(parser), intArrayOf(android.R.attr.minWidth, android.R.attr.minHeight))
    // Falls back to 250 × 110 px when an attribute is absent, and never goes under 40 px either
    // way.
    return (attributes.getDimensionPixelSize(0, 250).coerceAtLeast(40) to attributes.getDimensionPixelSize(1, 110).coerceAtLeast(40))
      .also { attributes.recycle() }
  }

  /** Texts of the visible text views; for each list, its rows as the list's RemoteViewsService gives them. */
  private fun collect(app: Context, view: View, texts: MutableList<String>, lists: MutableList<Map<String, Any?>>) {
    // A hidden view's whole subtree is skipped.
    if (view.visibility != View.VISIBLE) return
    when (view) {
      is TextView -> view.text?.toString()?.takeIf { it.isNotBlank() }?.let { texts += it }
      is AbsListView -> (view.adapter as? RemoteViewsAdapter)?.remoteViewsServiceIntent?.let { intent ->
        val service = Robolectric.buildService(
          Class.forName(intent.component!!.className).asSubclass(RemoteViewsService::class.java), intent
        ).create().get()
        // Drives the factory as a host would (onCreate, then onDataSetChanged) and applies each
        // row against the list as parent; a row's own lists go to a throwaway list, and a null row
        // gives an empty one.
        val factory = service.onGetViewFactory(intent)
        factory.onCreate()
        factory.onDataSetChanged()
        val rows = (0 until factory.count).map { i ->
          val rowTexts = mutableListOf<String>()
          factory.getViewAt(i)?.apply(app, view as ViewGroup)?.let { collect(app, it, rowTexts, mutableListOf()) }
          rowTexts
        }
        lists += mapOf("rows" to rows.size, "texts" to rows)
      }
    }
    // Children come after the view itself, so texts follow depth-first layout order.
    if (view is ViewGroup) (0 until view.childCount).forEach { collect(app, view.getChildAt(it), texts, lists) }
  }

  /**
   * Measures and lays out at exactly the widget's pixel size, renders into an ARGB bitmap and
   * writes target/widgets/<kind>.png under the working directory; any exception gives a null
   * picture.
   */
  private fun draw(view: View, kind: String, width: Int, height: Int): String? = try {
    view.measure(
      View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
    )
    view.layout(0, 0, width, height)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val file = File("target/widgets/$kind.png").apply { parentFile?.mkdirs() }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    file.path
  } catch (e: Exception) {
    null
  }

  private companion object {
    const val HOST_ID = 1024
    const val FIRST_ID = 1000
  }

  private var placed = 0

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Always true so it can sit last in the loop condition, pausing only once the other checks
   * passed.
   */
  private fun sleep(): Boolean {
    Thread.sleep(10)
    return true
  }
}
