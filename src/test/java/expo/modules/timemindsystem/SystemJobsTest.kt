/*
 * Drives the system module end to end through `AppHarness`, calling its functions by name with
 * JSON-array arguments and checking the values or error codes returned. Each test prepares the
 * relevant Robolectric shadows first: package manager entries, secure settings, alarm manager,
 * signing info, or the SQLite-backed calendar provider. It then checks calendar mirroring,
 * settings-page routing, night mode, shared-text intake, the parcel and payment notification
 * queues, and APK update inspection and install. Two top-level helpers are shared with the store
 * tests. `postNotification` feeds the listener service, and `setListenerAccess` toggles the secure
 * setting that decides whether access is granted.
 */
package expo.modules.timemindsystem

import android.app.Notification
import android.app.UiModeManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import com.welvovel.AppHarness
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadow.api.Shadow

/**
 * Module name under which the harness looks up the system functions.
 */
const val SYS = "WelvoVelSystem"

/** Posts a notification to the app's listener service, as the system does. */
fun postNotification(pkg: String, title: String, text: String, postTime: Long, id: Int = 1) {
  // Only the title and text extras are set, which is all the listener is exercised on here.
  val notification = Notification().apply {
    extras.putCharSequence(Notification.EXTRA_TITLE, title)
    extras.putCharSequence(Notification.EXTRA_TEXT, text)
  }
  // Tag and override group key are null and the uid and pid are fixed. `postTime` is passed
  // through so the stores can compare it with their own cutoffs.
  @Suppress("DEPRECATION")
  val sbn = StatusBarNotification(pkg, pkg, id, null, 1000, 0, notification, Process.myUserHandle(), null, postTime)
  // Each call builds and creates a fresh listener instance and invokes the callback directly,
  // without any system binding.
  Robolectric.buildService(ParcelNotificationListener::class.java).create().get().onNotificationPosted(sbn)
}

/** Grants or revokes notification access as Settings does ("" when none is enabled). */
fun setListenerAccess(harness: AppHarness, granted: Boolean) {
  // The secure setting holds flattened component names, so this string is what a grant looks like
  // to the module.
  val component = ComponentName(harness.app, ParcelNotificationListener::class.java).flattenToString()
  Settings.Secure.putString(harness.app.contentResolver, "enabled_notification_listeners", if (granted) component else "")
}

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class SystemJobsTest {
  @Test
  fun calendarMirrorIsCreatedOnceThenFoundAndBadInputRefused() {
    val harness = AppHarness()
    val calendars = TestCalendarProvider.install()
    // Two calendars are inserted, so the mirror has to pick one by its row rather than take the
    // first row it finds.
    calendars.db.execSQL("INSERT INTO calendars VALUES (1, 'LOCAL', 'WelvoVel', 'welvovel_tasks'), (2, 'LOCAL', 'Other', 'x')")
    val input = """{"startMs": 1000, "endMs": 2000, "title": "Dentist", "notes": "n", "location": "l"}"""
    // Arguments are the calendar id as a string, the mirror identity URI and the event fields.
    val args = """["1", "welvovel://calendar-mirror/t1", $input]"""

    val id = harness.value(SYS, "findOrCreateCalendarMirror", args) as String
    // A second call with the same identity returns the existing event id instead of inserting
    // again.
    assertEquals(id, harness.value(SYS, "findOrCreateCalendarMirror", args))
    assertEquals(id, harness.value(SYS, "findCalendarMirrorId", """["1", "welvovel://calendar-mirror/t1"]"""))
    // The lookup is scoped to the calendar, so the same identity in calendar 2 gives null.
    assertNull(harness.value(SYS, "findCalendarMirrorId", """["2", "welvovel://calendar-mirror/t1"]"""))
    // Exactly one event row exists after the two create calls. `dtstart` is read back as a string,
    // hence "1000".
    calendars.db.rawQuery("SELECT _id, title, dtstart FROM events", null).use {
      assertEquals(1, it.count)
      it.moveToFirst()
      assertEquals(listOf(id, "Dentist", "1000"), listOf(it.getString(0), it.getString(1), it.getString(2)))
    }

    val badIdentity = harness.call(SYS, "findOrCreateCalendarMirror", """["1", "https://x/t2", $input]""")
    val endBeforeStart = harness.call(
      SYS, "findOrCreateCalendarMirror", """["1", "welvovel://calendar-mirror/t3", {"startMs": 2000, "endMs": 1000}]"""
    )
    assertEquals(listOf("ERR_UNEXPECTED", "ERR_UNEXPECTED"), listOf(badIdentity.errorCode, endBeforeStart.errorCode))
  }

  @Test
  fun deliveryStateSettingsPagesInOrderAndNightMode() {
    val harness = AppHarness()
    // The exact-alarm capability is read live, so turning it off before the call shows up as
    // false.
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    val state = harness.value(SYS, "getDeliveryState") as Map<String, Any?>
    assertEquals(35, state["sdkInt"])
    assertEquals(false, state["canScheduleExactAlarms"])

    ShadowBuild.setManufacturer("Xiaomi")
    // With activity checking on, starting an intent that nothing resolves fails. openSettings must
    // therefore probe each candidate page before launching it.
    shadowOf(harness.app).checkActivities(true)
    val pm = shadowOf(harness.app.packageManager)
    // Registers a resolvable activity for the given action and optional data, named after the
    // action itself.
    fun resolvable(action: String, data: Uri? = null) = pm.addResolveInfoForIntent(Intent(action, data), ResolveInfo().apply {
      activityInfo = pm.addActivityIfNotPresent(ComponentName("android", action))
    })
    // With no page resolvable, openSettings returns null.
    assertNull(harness.value(SYS, "openSettings", """["notifications", null]"""))
    resolvable(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.welvovel"))
    // The per-app notification page, once it exists, wins over the app details page. App details
    // is only the fallback.
    assertEquals("appDetails", harness.value(SYS, "openSettings", """["notifications", null]"""))
    resolvable(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
    assertEquals("standard", harness.value(SYS, "openSettings", """["notifications", null]"""))
    // Autostart has no standard page, so it falls back to app details until the vendor activity
    // for this manufacturer is installed.
    assertEquals("appDetails", harness.value(SYS, "openSettings", """["autostart", null]"""))
    pm.addActivityIfNotPresent(
      ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
    )
    assertEquals("vendor", harness.value(SYS, "openSettings", """["autostart", null]"""))

    // "dark" is applied and returns true, while the unknown "dim" returns false and leaves the
    // night mode at YES.
    assertEquals(true, harness.value(SYS, "setAppNightMode", """["dark"]"""))
    assertEquals(false, harness.value(SYS, "setAppNightMode", """["dim"]"""))
    assertEquals(
      UiModeManager.MODE_NIGHT_YES,
      shadowOf(harness.app.getSystemService(UiModeManager::class.java)).applicationNightMode
    )
  }

  @Test
  fun sharedTextIsTakenOnceFromLaunchAndNewIntent() {
    fun share(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // The launch intent carries a shared text, so the first consume sees it without any extra
    // step.
    val harness = AppHarness(share("取件码 1234"))
    assertEquals(listOf("取件码 1234"), harness.value(SYS, "consumeSharedTexts"))
    harness.controller.newIntent(share("second"))
    // The pause and resume cycle is what hands the new intent's text to the module.
    harness.controller.pause().resume()
    assertEquals(listOf("second"), harness.value(SYS, "consumeSharedTexts"))
    // Consuming drains the queue, so an immediate second call returns an empty list.
    assertEquals(emptyList<String>(), harness.value(SYS, "consumeSharedTexts"))
  }

  @Test
  fun parcelNotificationsAreQueuedForTheOwnerAndHandedOver() {
    val harness = AppHarness()
    setListenerAccess(harness, false)
    // Both flags start false when the listener component is absent from the secure setting.
    assertEquals(mapOf("granted" to false, "enabled" to false), harness.value(SYS, "getParcelListenerState"))
    setListenerAccess(harness, true)
    harness.value(SYS, "setParcelListenerEnabled", "[true]")
    assertEquals(mapOf("granted" to true, "enabled" to true), harness.value(SYS, "getParcelListenerState"))
    assertEquals(true, harness.value(SYS, "openParcelListenerSettings"))
    // Opening listener settings launches the notification-listener detail page.
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, shadowOf(harness.activity).nextStartedActivity.action)

    val owner = harness.value(SYS, "setParcelNotificationOwner", """["owner-1"]""") as Map<String, String>
    assertEquals(owner, harness.value(SYS, "getParcelNotificationOwnerState"))
    // Only the parcel text is queued. The weather notification from the same package is dropped by
    // the matching rules.
    postNotification("com.android.mms", "【菜鸟驿站】", "您的包裹已到，凭取件码 3-5-1024 取件", 5_000L)
    postNotification("com.android.mms", "Weather", "Sunny all day", 6_000L, id = 2)
    val rows = harness.value(SYS, "peekParcelNotificationTexts") as List<Map<String, Any?>>
    assertEquals(1, rows.size)
    // `postedAt` comes back as a Double (5000.0), as do other numbers crossing the module
    // boundary.
    assertEquals(listOf("owner-1", owner["ownerEpoch"], "com.android.mms", 5_000.0),
      listOf(rows[0]["ownerId"], rows[0]["ownerEpoch"], rows[0]["packageName"], rows[0]["postedAt"]))
    assertTrue((rows[0]["text"] as String).contains("3-5-1024"))
    // Acknowledging by row id removes that row, leaving the queue empty.
    assertEquals(true, harness.value(SYS, "acknowledgeParcelNotificationTexts", """[["${rows[0]["id"]}"]]"""))
    assertEquals(emptyList<Any>(), harness.value(SYS, "peekParcelNotificationTexts"))

    postNotification("com.android.mms", "丰巢智能柜", "取件码 778899，请尽快取件", 7_000L, id = 3)
    // Consume returns the matching row and removes it in one call, unlike peek.
    assertEquals(1, (harness.value(SYS, "consumeParcelNotificationTexts") as List<*>).size)
    assertEquals(emptyList<Any>(), harness.value(SYS, "peekParcelNotificationTexts"))
  }

  @Test
  fun paymentNotificationsAreQueuedForConfiguredSources() {
    val harness = AppHarness()
    val sources = harness.value(SYS, "getPaymentIntakeSupportedSources") as List<String>
    assertEquals(12, sources.size)
    // The argument carries the GB18030 bytes of "微信" as ISO-8859-1 characters, one per byte, and
    // the module is expected to rebuild the text from them.
    assertEquals("微信", harness.value(SYS, "decodePaymentStatementGb18030",
      "[\"${String("微信".toByteArray(charset("GB18030")), Charsets.ISO_8859_1)}\"]"))
    // Only WeChat is configured, so the Alipay post below is ignored.
    assertEquals(true, harness.value(SYS, "configurePaymentIntake", """["owner-1", ["wechat"]]"""))
    setListenerAccess(harness, true)
    Thread.sleep(5)

    postNotification("com.tencent.mm", "微信支付", "已支付¥25.00", System.currentTimeMillis())
    postNotification("com.eg.android.AlipayGphone", "支付宝", "支付成功 ¥9.00", System.currentTimeMillis(), id = 2)
    val state = harness.value(SYS, "getPaymentIntakeState") as Map<String, Any?>
    // The state echoes the configured owner and sources along with the current grant.
    assertEquals(listOf("owner-1", listOf("wechat"), true), listOf(state["ownerId"], state["sources"], state["granted"]))
    val rows = harness.value(SYS, "peekPaymentNotifications") as List<Map<String, Any?>>
    assertEquals(listOf("wechat"), rows.map { it["source"] })
    // The queued text is the title and body joined by a newline.
    assertEquals("微信支付\n已支付¥25.00", rows[0]["text"])
    assertEquals(true, harness.value(SYS, "acknowledgePaymentNotifications", """[["${rows[0]["id"]}"]]"""))
    assertEquals(emptyList<Any>(), harness.value(SYS, "peekPaymentNotifications"))
  }

  @Test
  fun apkUpdateIsInspectedAndHandedToTheInstaller() {
    val harness = AppHarness()
    // The install permission is declared but cannot be requested yet in this environment.
    assertEquals(mapOf("declared" to true, "canRequest" to false), harness.value(SYS, "getApkInstallState"))
    assertEquals(true, harness.value(SYS, "openInstallPermissionSettings"))
    val settings = shadowOf(harness.activity).nextStartedActivity
    // The settings intent targets this app's package through a package: URI.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to Uri.parse("package:com.welvovel"), settings.action to settings.data)

    // The APK sits in the apk-updates cache folder, which the later assertions treat as the only
    // accepted location.
    val apk = File(harness.app.cacheDir, "apk-updates/update.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
    // Builds a SigningInfo whose signatures are the UTF-8 bytes of the given strings.
    fun signedBy(vararg certs: String) = Shadow.newInstanceOf(SigningInfo::class.java).also {
      Shadow.extract<ShadowSigningInfo>(it).setSignatures(certs.map { c -> Signature(c.toByteArray()) }.toTypedArray())
    }
    val pm = shadowOf(harness.app.packageManager)
    pm.setPackageArchiveInfo(apk.path, PackageInfo().apply {
      packageName = "com.welvovel"
      longVersionCode = 42
      signingInfo = signedBy("cafe")
    })
    val uri = Uri.fromFile(apk).toString()
    pm.getInternalMutablePackageInfo("com.welvovel").signingInfo = signedBy("cafe")
    // Matching signer bytes give signatureMatch true, and `versionCode` 42 comes back as 42.0.
    assertEquals(mapOf("packageName" to "com.welvovel", "versionCode" to 42.0, "signatureMatch" to true),
      harness.value(SYS, "inspectApk", """["$uri"]"""))
    pm.getInternalMutablePackageInfo("com.welvovel").signingInfo = signedBy("beef")
    assertEquals(false, (harness.value(SYS, "inspectApk", """["$uri"]""") as Map<*, *>)["signatureMatch"])
    // The same kind of file directly in cacheDir, outside apk-updates, yields null.
    assertNull(harness.value(SYS, "inspectApk", """["${Uri.fromFile(File(harness.app.cacheDir, "update.apk"))}"]"""))

    assertEquals(true, harness.value(SYS, "installApk", """["$uri"]"""))
    val install = shadowOf(harness.activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, install.action)
    // Installing hands the installer a content URI under the app's apkupdates authority, not the
    // file URI it was given.
    assertEquals("content://com.welvovel.apkupdates/apk_updates/update.apk", install.data.toString())
    // Read permission on that URI is granted with the intent.
    assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }
}
