/*
 * Exposes the home-screen widget feature to JavaScript as an Expo module. Most calls read or write
 * widget state through WidgetStore and then ask WelvoVelWidgetRenderer to redraw every installed
 * widget. Pin requests go through WidgetPinning, with platform checks passed in as lambdas. A
 * companion-held weak reference to the module that currently observes onCommandsChanged lets other
 * code push that event without keeping the module alive. JS maps and lists become org.json trees
 * for storage and plain maps again when read.
 */
package expo.modules.timemindwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.lang.ref.WeakReference

import org.json.JSONArray
import org.json.JSONObject

class WelvoVelWidgetModule : Module() {
    // region JS API

    override fun definition() = ModuleDefinition {
        Name("WelvoVelWidget")

        Events("onCommandsChanged")
        // Only one instance receives events, so a newer observer replaces any earlier one.
        OnStartObserving("onCommandsChanged") { activeModule = WeakReference(this@WelvoVelWidgetModule) }
        // The identity check keeps an older instance that stops observing from clearing a newer
        // instance's registration.
        OnStopObserving("onCommandsChanged") { if (activeModule?.get() === this@WelvoVelWidgetModule) activeModule = null }
        // The same identity check on destroy keeps events from targeting a destroyed module.
        OnDestroy { if (activeModule?.get() === this@WelvoVelWidgetModule) activeModule = null }

        // Synchronous.
        Function("supportsSilentNotificationComplete") { true }

        AsyncFunction("isSupported") {
            // Both the widget feature flag and a non-null manager are required, so devices without
            // widget support report false.
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_APP_WIDGETS) &&
                AppWidgetManager.getInstance(context) != null
        }

        AsyncFunction("getPinSupport") {
            WidgetPinning.support(
                Build.VERSION.SDK_INT,
                launcherSupported = { AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported },
                availableKinds = { registeredWidgetKinds().map { it.kind } },
            )
        }

        // Runs on the main queue.
        AsyncFunction("requestPinWidget") { kind: String ->
            WidgetPinning.request(
                sdkInt = Build.VERSION.SDK_INT,
                kind = kind,
                knownKinds = WidgetKind.values().map { it.kind },
                foregroundResumed = { appContext.currentActivity != null },
                launcherSupported = { AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported },
                availableKinds = { registeredWidgetKinds().map { it.kind } },
                requestPin = { requestedKind: String ->
                    WelvoVelWidgetRenderer.updateAll(context)
                    AppWidgetManager.getInstance(context).requestPinAppWidget(
                        ComponentName(context, WidgetKind.values().first { it.kind == requestedKind }.provider), null, null
                    )
                },
            )
        }.runOnQueue(Queues.MAIN)

        // The redraw runs before the store's result is returned, so the promise resolves only
        // after widgets were asked to re-render for the new owner.
        AsyncFunction("setOwner") { ownerId: String ->
            val updated = WidgetStore.setOwner(context, ownerId)
            WelvoVelWidgetRenderer.updateAll(context)
            updated
        }

        // A top-level map always converts to a JSONObject, so the cast holds for any object passed
        // from JS.
        AsyncFunction("updateSnapshot") { snapshot: Map<String, Any?> ->
            WidgetStore.updateSnapshot(context, toJson(snapshot) as JSONObject)
            requireWidgetRefresh(WelvoVelWidgetRenderer.updateAll(context))
        }

        AsyncFunction("readCommands") { ownerId: String ->
            WidgetStore.readCommands(context, ownerId).map { toMap(it) }
        }

        AsyncFunction("acknowledgeCommands") { ownerId: String, actionIds: List<String> ->
            WidgetStore.acknowledgeCommands(context, ownerId, actionIds)
        }

        AsyncFunction("purgeOwner") { ownerId: String ->
            WidgetStore.purgeOwner(context, ownerId)
            WelvoVelWidgetRenderer.updateAll(context)
            // Returning Unit resolves the promise with no value instead of the renderer's result.
            Unit
        }

        AsyncFunction("reloadAllTimelines") {
            requireWidgetRefresh(WelvoVelWidgetRenderer.updateAll(context))
        }

        AsyncFunction("registeredKinds") { registeredWidgetKinds().map { it.kind } }

        AsyncFunction("listInstalled") {
            // A null manager yields an empty list rather than an error.
            val mgr = AppWidgetManager.getInstance(context) ?: return@AsyncFunction emptyList<Map<String, Any?>>()
            // Produces one entry per installed widget id of each kind, and every entry is marked
            // not user-editable.
            WidgetKind.values().flatMap { kind ->
                WelvoVelWidgetRenderer.installedIds(context, mgr, kind).map { id ->
                    mapOf(
                        "kind" to kind.kind,
                        "family" to WelvoVelWidgetRenderer.family(kind, mgr.getAppWidgetOptions(id)),
                        "userEditable" to false,
                    )
                }
            }
        }
    }
    // endregion

    // region private

    companion object {
        @Volatile
        private var activeModule: WeakReference<WelvoVelWidgetModule>? = null
        internal fun notifyCommandsChanged() {
            // With no observing module the event is dropped silently.
            val module = activeModule?.get() ?: return
            // Delivery failures are ignored.
            runCatching { module.sendEvent("onCommandsChanged", emptyMap<String, Any?>()) }
        }
    }

    /**
     * Resolved on every access, it throws ReactContextLost once the React context is gone, so each
     * JS call fails instead of using a stale context. One ContextWrapper layer is unwrapped to its
     * base context.
     */
    private val context: Context
        get() = appContext.reactContext?.applicationContext?.let {
            (it as? ContextWrapper)?.baseContext ?: it
        } ?: throw Exceptions.ReactContextLost()

    /** A failed redraw or refresh schedule rejects the JS call. */
    private fun requireWidgetRefresh(refreshed: Boolean) {
        if (!refreshed) throw CodedException("ERR_WIDGET_REFRESH", "Widget refresh failed", null)
    }

    /**
     * Keeps only kinds whose provider ComponentName appears among this package's installed
     * providers; for example, if only one kind's provider is among them, only that kind is
     * returned.
     */
    private fun registeredWidgetKinds(): List<WidgetKind> {
        val mgr = AppWidgetManager.getInstance(context) ?: return emptyList()
        val pkg = context.packageName
        val installed = mgr.installedProviders.orEmpty()
            .map { it.provider }
            .filter { it.packageName == pkg }
            .toSet()
        // Kinds whose provider class is registered for this package.
        return WidgetKind.values().filter { ComponentName(context, it.provider) in installed }
    }

    // JS values → org.json values, and back.
    private fun toJson(value: Any?): Any = when (value) {
        // Null becomes JSONObject.NULL so the key is kept, since putting a Kotlin null removes it.
        // Non-string map keys are skipped, and unknown types are stored as their toString().
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> if (k is String) put(k, toJson(v)) } }
        is Iterable<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
        is Array<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
        is Number, is Boolean, is String -> value
        else -> value.toString()
    }

    /**
     * Each value is converted recursively, so nested objects and arrays come back as maps and
     * lists.
     */
    private fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { k -> fromJson(json.opt(k)) }

    private fun fromJson(value: Any?): Any? = when (value) {
        // JSONObject.NULL turns back into null, mirroring toJson, while numbers, strings and
        // booleans pass through unchanged.
        null, JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { fromJson(value.opt(it)) }
        else -> value
    }
    // endregion
}
