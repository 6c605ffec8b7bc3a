/*
 * Exposes an Expo native module through which the JavaScript side reads Android delivery settings,
 * opens system or vendor settings pages, syncs night mode, collects shared texts and captured
 * parcel or payment notification texts, mirrors calendar events and installs downloaded APKs. Most
 * functions pass arguments to helper objects and return their results as maps, lists or
 * primitives. Settings pages are opened by building an ordered list of candidate intents and
 * handing each to launch until one starts without throwing. Shared text reaches ParcelShareInbox
 * on two paths, the activity's current intent on foreground and each new intent, and
 * consumeSharedTexts drains it.
 */
package expo.modules.timemindsystem

import android.Manifest
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.nio.charset.Charset

class WelvoVelSystemModule : Module() {
    /**
     * Resolved on every access rather than cached, so each call sees the current React context;
     * when there is none, error throws IllegalStateException, so functions using this property
     * fail instead of returning a default.
     */
    private val context: Context
        get() = appContext.reactContext ?: error("React context unavailable")

    override fun definition() = ModuleDefinition {
        Name("WelvoVelSystem")

        // 按标识查找日历镜像事件，不存在时创建。
        AsyncFunction("findOrCreateCalendarMirror") { calendarId: String, identity: String, input: CalendarMirrorInput ->
            require(identity.startsWith("welvovel://calendar-mirror/") && input.endMs >= input.startMs)
            // The require above throws IllegalArgumentException before the store is touched when
            // the identity lacks the mirror URI prefix or the range ends before it starts; a
            // zero-length range such as startMs = endMs = 1000 passes.
            CalendarMirrorStore.findOrCreate(
                context,
                calendarId,
                identity,
                input.title,
                input.notes,
                input.location,
                input.startMs,
                input.endMs,
                input.allDay,
            )
        }

        // Reads the same store as findOrCreateCalendarMirror but passes no event fields, so this
        // call cannot supply data for a new event.
        AsyncFunction("findCalendarMirrorId") { calendarId: String, identity: String ->
            CalendarMirrorStore.lookup(context, calendarId, identity)
        }

        // The three checks below return the permissive answer when an API is missing or fails, so
        // only a false canScheduleExactAlarms or ignoringBatteryOptimizations, or a true
        // backgroundRestricted, comes from an actual system answer.
        Function("getDeliveryState") {
            // Reading the context once means a missing context throws before any check runs, and
            // all three checks use the same instance.
            val ctx = context
            mapOf(
                "sdkInt" to Build.VERSION.SDK_INT,
                "manufacturer" to (Build.MANUFACTURER ?: ""),
                "brand" to (Build.BRAND ?: ""),
                "canScheduleExactAlarms" to canScheduleExactAlarms(ctx),
                "ignoringBatteryOptimizations" to isIgnoringBatteryOptimizations(ctx),
                "backgroundRestricted" to isBackgroundRestricted(ctx),
            )
        }

        // 打开系统设置。kind 为 "autostart" 时先尝试厂商自启动管理页，为 "battery" 时先尝试厂商电池设置页；
        // 随后依次尝试原生设置，全部失败则退到应用详情页。
        // channelId 为通知渠道 ID，可为 null。
        // 返回成功打开的页面类型："vendor" 厂商页面 / "standard" 原生设置 / "appDetails" 应用详情；全部失败返回 null。
        Function("openSettings") { kind: String, channelId: String? ->
            val pkg = context.packageName
            // Only autostart and battery have vendor candidates; any other kind goes straight to
            // standardIntents.
            val candidates =
                when (kind) {
                    "autostart" -> vendorAutostartIntents(pkg)
                    "battery" -> vendorBatteryIntents(pkg)
                    else -> emptyList()
                }
            // any short-circuits, so candidates after the first successful launch are never tried.
            if (candidates.any { launch(it) }) return@Function "vendor"
            if (standardIntents(kind, pkg, channelId).any { launch(it) }) return@Function "standard"
            // The app details page is the last resort for every kind.
            return@Function if (launch(appDetails(pkg))) "appDetails" else null
        }

        Function("setAppNightMode") { mode: String ->
            val ctx = appContext.reactContext ?: return@Function false
            // Returns false without calling AppNightModeSync when there is no React context;
            // otherwise the result of apply is returned unchanged.
            AppNightModeSync.apply(ctx, mode)
        }

        OnActivityEntersForeground {
            // Rechecks the current activity's intent each time the app comes to the foreground, so
            // a share that launched the activity reaches the inbox even if no new intent is
            // delivered.
            captureLaunchIntent()
        }

        OnNewIntent { intent ->
            ParcelShareInbox.capture(intent)
        }

        Function("consumeSharedTexts") {
            // Captures the launch intent again before draining, so text in the current activity's
            // intent is included even if the foreground hook has not run yet.
            captureLaunchIntent()
            ParcelShareInbox.consume()
        }

        Function("getParcelListenerState") {
            val ctx = appContext.reactContext
            // Both flags fall back to false when the React context is missing instead of throwing
            // as the context property would.
            mapOf(
                "granted" to (ctx?.let(::isParcelListenerGranted) ?: false),
                "enabled" to (ctx?.let(ParcelNotificationStore::isEnabled) ?: false),
            )
        }

        // Any exception from the store is caught and the call still returns Unit, so callers must
        // read getParcelListenerState to learn the stored value.
        Function("setParcelListenerEnabled") { enabled: Boolean ->
            try {
                appContext.reactContext?.let { ctx -> ParcelNotificationStore.setEnabled(ctx, enabled) }
            } catch (_: Exception) {
            }
            Unit
        }

        Function("openParcelListenerSettings") {
            openParcelListenerSettings()
        }

        Function("consumeParcelNotificationTexts") {
            try {
                // A missing context and any exception both produce an empty list, so an empty
                // result is returned for failures as well as for no texts.
                appContext.reactContext?.let(ParcelNotificationStore::consume) ?: emptyList()
            } catch (_: Exception) {
                emptyList()
            }
        }

        // Unlike consumeParcelNotificationTexts, this function and the three after it use the
        // throwing context property and do not catch store exceptions.
        Function("getParcelNotificationOwnerState") {
            ParcelNotificationStore.ownerState(context)
        }

        Function("setParcelNotificationOwner") { ownerId: String ->
            ParcelNotificationStore.setOwner(context, ownerId)
        }

        Function("peekParcelNotificationTexts") {
            ParcelNotificationStore.peek(context)
        }

        Function("acknowledgeParcelNotificationTexts") { ids: List<String> ->
            ParcelNotificationStore.acknowledge(context, ids)
        }

        Function("configurePaymentIntake") { ownerId: String, sources: List<String> ->
            PaymentNotificationStore.configure(context, ownerId, sources)
        }

        Function("getPaymentIntakeSupportedSources") {
            PaymentNotificationStore.supportedSources()
        }

        // ISO-8859-1 maps each character from code point 0 to 255 to exactly one byte, so the
        // string serves as a byte carrier; for example, a two-character input yields two bytes
        // that may decode to one GB18030 character. Characters above 255 cannot be mapped and are
        // replaced during toByteArray.
        Function("decodePaymentStatementGb18030") { encoded: String ->
            encoded.toByteArray(Charsets.ISO_8859_1).toString(Charset.forName("GB18030"))
        }

        Function("getPaymentIntakeState") {
            // When notification access is not granted, the pending payment queue is cleared before
            // the configuration is read, so a state query alone drops queued items after access is
            // revoked.
            val granted = paymentNotificationAccessGranted(context)
            if (!granted) {
                PaymentNotificationStore.clearRevokedQueue(context)
            }
            val config = PaymentNotificationStore.configuration(context)
            mapOf(
                "ownerId" to config.ownerId,
                "ownerEpoch" to config.ownerEpoch,
                "sources" to config.sources.toList(),
                "granted" to granted,
            )
        }

        Function("peekPaymentNotifications") {
            // Same rule as getPaymentIntakeState: without access, the queue is cleared and an
            // empty list is returned rather than queued items.
            if (paymentNotificationAccessGranted(context)) {
                PaymentNotificationStore.peek(context)
            } else {
                PaymentNotificationStore.clearRevokedQueue(context)
                emptyList()
            }
        }

        // Acknowledgement does not check notification access.
        Function("acknowledgePaymentNotifications") { ids: List<String> ->
            PaymentNotificationStore.acknowledge(context, ids)
        }

        Function("getApkInstallState") {
            val ctx = appContext.reactContext
            // Both flags are false when there is no React context.
            mapOf(
                "declared" to (ctx?.let(ApkUpdateInstaller::declaresInstallPermission) ?: false),
                "canRequest" to (ctx?.let(ApkUpdateInstaller::canRequestInstalls) ?: false),
            )
        }

        Function("openInstallPermissionSettings") {
            val pkg = appContext.reactContext?.packageName
            // Returns false when there is no package name; otherwise tries each permission
            // settings intent in order and returns true at the first launch.
            pkg != null &&
                ApkUpdateInstaller.permissionIntents(pkg).any(::launch)
        }

        // Returns null when there is no context, when the record ID does not resolve to an APK, or
        // when anything throws.
        AsyncFunction("inspectApk") { recordID: String ->
            try {
                val ctx = appContext.reactContext ?: return@AsyncFunction null
                val apk = ApkUpdateInstaller.resolveApk(ctx, recordID) ?: return@AsyncFunction null
                ApkUpdateInstaller.inspect(ctx, apk)
            } catch (_: Exception) {
                null
            }
        }

        Function("installApk") { recordID: String ->
            try {
                val ctx = appContext.reactContext
                val apk = ctx?.let { ApkUpdateInstaller.resolveApk(it, recordID) }
                // Checks run in order and stop at the first false: context, resolved APK, declared
                // install permission, then the launch; the install intent is built only after the
                // first three pass.
                ctx != null &&
                    apk != null &&
                    ApkUpdateInstaller.declaresInstallPermission(ctx) &&
                    launch(ApkUpdateInstaller.installIntent(ctx, apk))
            } catch (_: Exception) {
                false
            }
        }
    }

    private fun captureLaunchIntent() {
        try {
            // Passes the current activity's intent, or null when there is no activity; exceptions
            // are swallowed so the foreground hook and consumeSharedTexts never fail here.
            ParcelShareInbox.capture(appContext.currentActivity?.intent)
        } catch (_: Exception) {
        }
    }

    /**
     * First checks whether the package is in the enabled listener list; if not, it asks
     * NotificationManager about the specific listener component, an API available from O_MR1, so
     * older versions return false. Any exception also yields false.
     */
    private fun isParcelListenerGranted(ctx: Context): Boolean {
        return try {
            if (ctx.packageName in NotificationManagerCompat.getEnabledListenerPackages(ctx)) {
                return true
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) return false
            val component = ComponentName(ctx, ParcelNotificationListener::class.java)
            ctx.getSystemService(NotificationManager::class.java)
                ?.isNotificationListenerAccessGranted(component) == true
        } catch (_: Exception) {
            false
        }
    }

    private fun openParcelListenerSettings(): Boolean {
        val ctx = appContext.reactContext ?: return false
        return buildList {
            // On R and later, the detail page for this app's listener component is tried first,
            // with the component passed as a flattened string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val component = ComponentName(
                    ctx.packageName,
                    ParcelNotificationListener::class.java.name,
                )
                add(
                    Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
                        .putExtra(
                            Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                            component.flattenToString(),
                        ),
                )
            }
            // The general listener settings page is always added last as a fallback, and launch
            // stops at the first intent that starts.
            add(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }
            .any(::launch)
    }

    private fun canScheduleExactAlarms(ctx: Context): Boolean {
        // Before S, exact alarms need no special access, so true is returned; a missing service or
        // a failing call also yields true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return true
        return try {
            am.canScheduleExactAlarms()
        } catch (_: Exception) {
            true
        }
    }

    private fun isIgnoringBatteryOptimizations(ctx: Context): Boolean {
        // No version check here; a missing PowerManager or an exception counts as already ignoring
        // optimizations.
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
        return try {
            pm.isIgnoringBatteryOptimizations(ctx.packageName)
        } catch (_: Exception) {
            true
        }
    }

    private fun isBackgroundRestricted(ctx: Context): Boolean {
        // isBackgroundRestricted exists from P; older versions, a missing service and an exception
        // all report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        return try {
            am.isBackgroundRestricted
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Builds intents most specific first. Example: kind channel with a non-blank channelId on SDK
     * 26 yields the channel page, then the app notification page; with a blank channelId only the
     * app notification page is added. Unmatched kinds such as autostart return an empty list,
     * leaving only appDetails in openSettings.
     */
    private fun standardIntents(kind: String, pkg: String, channelId: String?): List<Intent> {
        val intents = mutableListOf<Intent>()
        if (kind == "channel") {
            if (!channelId.isNullOrBlank() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intents +=
                    Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
            }
        }
        if (kind == "channel" || kind == "notifications") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intents +=
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
            }
        }
        if (kind == "exactAlarm" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The exact alarm page is scoped to this app through a package URI.
            intents += Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$pkg"))
        }
        if (kind == "battery" || kind == "batteryOptimization") {
            // Battery kinds end at the general optimization list, which is reached after any
            // vendor battery candidates fail.
            intents += Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        }
        return intents
    }

    /**
     * Joins manufacturer and brand and lowercases the result, so the substring checks below match
     * either field regardless of case.
     */
    private fun brandKey(): String =
        "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()

    /**
     * Builds an explicit intent for a named activity, which fails at launch if that package or
     * class is absent.
     */
    private fun component(pkg: String, cls: String): Intent =
        Intent().setComponent(ComponentName(pkg, cls))

    /**
     * Brand groups are tested in order and the first match returns its candidates in try order, so
     * a key matching several groups uses the earliest one; an unmatched brand yields an empty
     * list.
     */
    private fun vendorAutostartIntents(pkg: String): List<Intent> {
        val brand = brandKey()
        if (brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")) {
            return listOf(
                component(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity",
                ),
                Intent("miui.intent.action.OP_AUTO_START").addCategory(Intent.CATEGORY_DEFAULT),
            )
        }
        if (brand.contains("honor")) {
            return listOf(
                component("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            )
        }
        if (brand.contains("huawei")) {
            return listOf(
                component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                component("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"),
                component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            )
        }
        if (brand.contains("oneplus")) {
            return listOf(
                component("com.oplus.safecenter", "com.oplus.safecenter.startupapp.StartupAppListActivity"),
                component("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
            )
        }
        if (brand.contains("oppo") || brand.contains("realme")) {
            return listOf(
                component("com.oplus.safecenter", "com.oplus.safecenter.startupapp.StartupAppListActivity"),
                component("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                component("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            )
        }
        if (brand.contains("vivo") || brand.contains("iqoo")) {
            return listOf(
                component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
                component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            )
        }
        if (brand.contains("meizu")) {
            return listOf(
                Intent("com.meizu.safe.security.SHOW_APPSEC").addCategory(Intent.CATEGORY_DEFAULT).putExtra("packageName", pkg),
            )
        }
        if (brand.contains("asus")) {
            return listOf(component("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"))
        }
        return emptyList()
    }

    /**
     * Reads the requested permissions from the package info; a null array or a failed lookup
     * yields false.
     */
    private fun declaresIgnoreBatteryOptimizationsPermission(ctx: Context): Boolean {
        return try {
            val permissions =
                ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
            permissions?.contains(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) == true
        } catch (_: Exception) {
            false
        }
    }

    private fun prefersDirectBatteryExemptionDialog(): Boolean {
        val brand = brandKey()
        // True only for brands outside every listed group; only those devices get the direct
        // exemption dialog ahead of any vendor page.
        return !(brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")) &&
            !brand.contains("huawei") &&
            !brand.contains("honor") &&
            !brand.contains("oppo") &&
            !brand.contains("oneplus") &&
            !brand.contains("realme") &&
            !brand.contains("vivo") &&
            !brand.contains("iqoo") &&
            !brand.contains("meizu")
    }

    private fun vendorBatteryIntents(pkg: String): List<Intent> {
        val brand = brandKey()
        val intents = mutableListOf<Intent>()

        // The direct exemption request is added only when the brand prefers it, the app is not
        // already exempt and the manifest requests the permission that this action needs.
        if (
            prefersDirectBatteryExemptionDialog() &&
            !isIgnoringBatteryOptimizations(context) &&
            declaresIgnoreBatteryOptimizationsPermission(context)
        ) {
            intents += Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$pkg"))
        }

        if (brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")) {
            // The extras carry the package and a fixed display label.
            intents +=
                component("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                    .putExtra("package_name", pkg)
                    .putExtra("package_label", "WelvoVel")
            return intents
        }
        // This group is not in the exclusion list, so the direct exemption request may come before
        // these two pages.
        if (brand.contains("samsung")) {
            intents += component("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity")
            intents += component("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")
            return intents
        }
        if (brand.contains("honor")) {
            intents += component("com.hihonor.systemmanager", "com.hihonor.systemmanager.power.ui.HwPowerManagerActivity")
            intents += component("com.huawei.systemmanager", "com.huawei.systemmanager.power.ui.HwPowerManagerActivity")
            return intents
        }
        if (brand.contains("huawei")) {
            intents += component("com.huawei.systemmanager", "com.huawei.systemmanager.power.ui.HwPowerManagerActivity")
            return intents
        }
        if (brand.contains("oppo") || brand.contains("oneplus") || brand.contains("realme")) {
            intents += component("com.oplus.battery", "com.oplus.powermanager.fuelgaue.PowerUsageModelActivity")
            intents += component("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity")
            return intents
        }
        if (brand.contains("vivo") || brand.contains("iqoo")) {
            intents += component("com.iqoo.powersaving", "com.iqoo.powersaving.PowerSavingManagerActivity")
            return intents
        }
        // An unmatched brand keeps only the direct request, if it was added, so the list can be
        // empty.
        return intents
    }

    /**
     * Opens this app's details page through a package URI.
     */
    private fun appDetails(pkg: String): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg"))

    /**
     * Starts the intent from the current activity when one exists; otherwise uses the context,
     * which needs FLAG_ACTIVITY_NEW_TASK to start an activity outside an activity task. Any
     * exception, such as ActivityNotFoundException for an absent vendor page, yields false so that
     * callers move on to the next candidate.
     */
    private fun launch(intent: Intent): Boolean {
        val activity = appContext.currentActivity
        return try {
            if (activity != null) {
                activity.startActivity(intent)
            } else {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            true
        } catch (_: Exception) {
            false
        }
    }
}
