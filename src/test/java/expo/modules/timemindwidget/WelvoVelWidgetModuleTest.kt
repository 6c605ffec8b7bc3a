/*
 * Calls the WelvoVelWidget module's functions through AppHarness and checks what they return and
 * store. Robolectric's AppWidgetManager shadow sets pin support and installed providers, and
 * WidgetStore is read directly to check owner filtering and the command queue. Ownership comes
 * first, since snapshots and commands are kept per owner.
 */
package expo.modules.timemindwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.pm.PackageManager
import com.welvovel.AppHarness
import expo.modules.timemindwidget.WidgetTestKit.snapshot
import expo.modules.timemindwidget.WidgetTestKit.task
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelvoVelWidgetModuleTest {
  private val harness = AppHarness()
  private val context = harness.app
  private val manager = AppWidgetManager.getInstance(context)
  private fun call(function: String, args: String = "[]") = harness.value("WelvoVelWidget", function, args)

  /**
   * Registers a provider class as installed for this app, as the launcher would list it.
   */
  private fun register(provider: Class<*>) =
    shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = ComponentName(context, provider) })

  @Test
  fun silentCompleteAndSupport() {
    assertEquals(true, call("supportsSilentNotificationComplete"))
    // isSupported follows the device's app-widget feature flag.
    assertEquals(false, call("isSupported"))
    shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_APP_WIDGETS, true)
    assertEquals(true, call("isSupported"))
  }

  @Test
  fun pinSupportAndRequests() {
    shadowOf(manager).setRequestPinAppWidgetSupported(false)
    assertEquals(mapOf("status" to "unsupported", "kinds" to emptyList<String>()), call("getPinSupport"))
    // An unknown kind is unavailable even where pinning is unsupported.
    assertEquals("unavailable", call("requestPinWidget", "[\"nope\"]"))
    assertEquals("unsupported", call("requestPinWidget", "[\"todayTasks\"]"))
    shadowOf(manager).setRequestPinAppWidgetSupported(true)
    // Supported launcher but no provider registered for this package: nothing can be pinned.
    assertEquals("failed", (call("getPinSupport") as Map<*, *>)["status"])
    assertEquals("unavailable", call("requestPinWidget", "[\"todayTasks\"]"))
    register(TodayTasksWidgetProvider::class.java)
    assertEquals(mapOf("status" to "supported", "kinds" to listOf("todayTasks")), call("getPinSupport"))
    assertEquals("requested", call("requestPinWidget", "[\"todayTasks\"]"))
  }

  @Test
  fun ownerSnapshotAndRedraw() {
    assertEquals(true, call("setOwner", "[\"u1\"]"))
    // setOwner answers true only when the owner changes.
    assertEquals(false, call("setOwner", "[\"u1\"]"))
    // A snapshot for another owner is dropped, so the store stays empty.
    call("updateSnapshot", "[${snapshot("u2", task("x", "Not mine"))}]")
    assertTrue(WidgetStore.read(context).tasks.isEmpty())
    call("updateSnapshot", "[${snapshot("u1", task("t1", "Buy milk"))}]")
    assertEquals(listOf("Buy milk"), WidgetStore.read(context).tasks.map { it.title })
    // A new owner drops the previous owner's snapshot.
    assertEquals(true, call("setOwner", "[\"u2\"]"))
    assertTrue(WidgetStore.read(context).tasks.isEmpty())
  }

  @Test
  fun commandsReadAcknowledgedAndPurged() {
    call("setOwner", "[\"u1\"]")
    call("updateSnapshot", "[${snapshot("u1", task("t1", "Buy milk"), task("t2", "Call mum"))}]")
    harness.appContext.startObserving("WelvoVelWidget", "onCommandsChanged")
    WidgetStore.enqueueComplete(context, "t1", "u1")
    WidgetStore.enqueueComplete(context, "t2", "u1")
    // Commands are read in queue order for their owner only; u2 gets none.
    val commands = call("readCommands", "[\"u1\"]") as List<*>
    assertEquals(listOf("t1", "t2"), commands.map { (it as Map<*, *>)["taskId"] })
    assertEquals(emptyList<Any>(), call("readCommands", "[\"u2\"]"))
    val first = (commands[0] as Map<*, *>)["id"]
    // Acknowledging by id removes only that command from the queue.
    call("acknowledgeCommands", "[\"u1\", [\"$first\"]]")
    assertEquals(listOf("t2"), (call("readCommands", "[\"u1\"]") as List<*>).map { (it as Map<*, *>)["taskId"] })
    // The acknowledged completion stays folded into the snapshot.
    assertTrue(WidgetStore.read(context).tasks.first { it.id == "t1" }.isCompleted)
    call("purgeOwner", "[\"u1\"]")
    assertEquals(emptyList<Any>(), call("readCommands", "[\"u1\"]"))
    // setOwner answers false for the current owner, so false here shows the purge left the empty
    // owner in place.
    assertEquals(false, call("setOwner", "[\"\"]"))
  }

  @Test
  fun reloadRegisteredAndInstalled() {
    assertEquals(Unit, call("reloadAllTimelines"))
    assertEquals(emptyList<String>(), call("registeredKinds"))
    register(XiaoShiWidgetProvider::class.java)
    register(TodayTasksWidgetProvider::class.java)
    // Kinds are listed todayTasks then xiaoshi, not in registration order.
    assertEquals(listOf("todayTasks", "xiaoshi"), call("registeredKinds"))
    WidgetTestKit.place(context, XiaoShiWidgetProvider::class.java)
    WidgetTestKit.place(context, TodayTasksWidgetProvider::class.java)
    val installed = call("listInstalled") as List<*>
    assertEquals(
      listOf(
        mapOf("kind" to "todayTasks", "family" to "systemMedium", "userEditable" to false),
        mapOf("kind" to "xiaoshi", "family" to "systemSmall", "userEditable" to false),
      ),
      installed,
    )
  }

  @Test
  fun commandsChangedEventAfterAWidgetTap() {
    call("setOwner", "[\"u1\"]")
    call("updateSnapshot", "[${snapshot("u1", task("t1", "Buy milk"))}]")
    harness.appContext.startObserving("WelvoVelWidget", "onCommandsChanged")
    context.sendBroadcast(WelvoVelWidgetRenderer.completeTaskIntent(context, "u1", "t1"))
    // The tap's broadcast is handled off the test thread, so the test waits for the event.
    WidgetTestKit.await { harness.events.isNotEmpty() }
    assertEquals(Triple("WelvoVelWidget", "onCommandsChanged", emptyMap<String, Any?>()), harness.events.single())
    harness.appContext.stopObserving("WelvoVelWidget", "onCommandsChanged")
    // With no observer, a second tap still queues its command but sends no event; the sleep and
    // idle give it time to arrive if it were sent.
    context.sendBroadcast(WelvoVelWidgetRenderer.completeTaskIntent(context, "u1", "t2"))
    Thread.sleep(300)
    harness.idle()
    assertEquals(1, harness.events.size)
    assertFalse(WidgetStore.readCommands(context, "u1").isEmpty())
  }
}
