package expo.modules.timeminduo

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowMetricsCalculator

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Expo adapter that turns Jetpack WindowInfoTracker updates into "onPostureChange" events. All
 * derivation lives in DuoStateMapper.
 *
 * The collector starts when JS begins observing or the activity returns to the foreground while
 * observed, and stops when observing ends, the activity goes to the background or is destroyed,
 * or the module is destroyed.
 */
class WelvoVelDuoModule : Module() {
    /**
     * Main.immediate runs every hook and collector on the main thread, so these fields are read
     * and written without locking; SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null
    private var observing = false
    private var lastEmitted: Map<String, Any?>? = null

    // Latched once a folding feature has been seen; reported by isSupported().
    private var seenFold = false

    // Latest fold features, already converted to FoldFeatureInput.
    private var features: List<FoldFeatureInput> = emptyList()

    override fun definition() = ModuleDefinition {
        Name("WelvoVelDuo")
        Events("onPostureChange")

        // Synchronous, so it can be read without an await.
        Function("isSupported") { deviceFoldable() }

        // Current state for the current activity.
        AsyncFunction("getState") { snapshot(appContext.currentActivity) }.runOnQueue(Queues.MAIN)

        OnStartObserving("onPostureChange") {
            scope.launch {
                observing = true
                startCollecting()
            }
        }
        OnStopObserving("onPostureChange") {
            scope.launch {
                observing = false
                stopCollecting()
            }
        }
        OnActivityEntersForeground { scope.launch { if (observing) startCollecting() } }
        OnActivityEntersBackground { scope.launch { stopCollecting() } }
        OnActivityDestroys { scope.launch { stopCollecting() } }
        // Cancels inline rather than through scope.launch, because the scope is cancelled right
        // after and a launched block would never run.
        OnDestroy {
            observing = false
            job?.cancel()
            job = null
            scope.cancel()
        }
    }

    // ---- Collection --------------------------------------------------------

    private fun startCollecting() {
        // A running collector is reused, so a foreground event while observing never starts a
        // second one.
        if (job?.isActive == true) return
        // Without an activity nothing is collected until the next start or foreground event.
        val activity = appContext.currentActivity ?: return
        // Cleared so the first layout after every start is emitted, even if it equals what was
        // sent before the stop.
        lastEmitted = null

        job = scope.launch {
            // The kotlinx CancellationException is this same class; rethrowing it keeps
            // cancellation from being logged as a failure below.
            try {
                WindowInfoTracker.getOrCreate(activity).windowLayoutInfo(activity).collect { info ->
                    val folds = info.displayFeatures.filterIsInstance<FoldingFeature>()
                    features = folds.map { it.toInput() }
                    if (features.isNotEmpty()) seenFold = true
                    emitIfChanged(activity)
                }
            } catch (e: CancellationException) {
                // Cancellation is normal teardown; rethrow it.
                throw e
            } catch (e: Throwable) {
                // Any other error ends the job, so isActive turns false and the next start
                // launches a fresh collector.
                Log.w(TAG, "windowLayoutInfo failed", e)
            }
        }
    }

    private fun stopCollecting() {
        job?.cancel()
        job = null
    }

    private fun emitIfChanged(activity: Activity) {
        // Drops updates that arrive after observing ended but before the job is cancelled.
        if (!observing) return
        val state = snapshot(activity)
        // Map equality compares contents, so repeated identical layouts send nothing.
        if (state != lastEmitted) {
            lastEmitted = state
            sendEvent("onPostureChange", state)
        }
    }

    // ---- Derivation (pure, in DuoStateMapper) ------------------------------

    private fun snapshot(activity: Activity?): Map<String, Any> = DuoStateMapper.toState(
        features = features,
        window = windowInput(activity),
        deviceFoldable = deviceFoldable(),
        isEmulator = DuoStateMapper.isEmulatorBuild(Build.HARDWARE, Build.FINGERPRINT)
    )

    private fun windowInput(activity: Activity?): WindowInput {
        if (activity == null) {
            // No activity: use the react context's display metrics, or zero size and density 1.
            val dm = appContext.reactContext?.resources?.displayMetrics
            return WindowInput(dm?.widthPixels ?: 0, dm?.heightPixels ?: 0, dm?.density ?: 1f)
        }
        // Prefer Jetpack's current window bounds, fall back to the display metrics for the size,
        // and take density from the display metrics.
        val bounds = try {
            WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(activity).bounds
        } catch (e: Throwable) {
            null
        }
        val dm = activity.resources.displayMetrics
        return WindowInput(bounds?.width() ?: dm.widthPixels, bounds?.height() ?: dm.heightPixels, dm.density)
    }

    /** Foldability: any fold feature seen so far, or the API-30 hinge-angle sensor flag. */
    private fun deviceFoldable(): Boolean {
        // Once true it stays true, even when later layouts report no folds.
        if (seenFold) return true
        // FEATURE_SENSOR_HINGE_ANGLE exists only from API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        return try {
            appContext.reactContext?.packageManager
                ?.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE) == true
        } catch (e: Throwable) {
            false
        }
    }

    private fun FoldingFeature.toInput(): FoldFeatureInput = FoldFeatureInput(
        state = if (state == FoldingFeature.State.HALF_OPENED) {
            FoldState.HALF_OPENED
        } else {
            FoldState.FLAT
        },
        orientation = if (orientation == FoldingFeature.Orientation.HORIZONTAL) {
            FoldOrientation.HORIZONTAL
        } else {
            FoldOrientation.VERTICAL
        },
        left = bounds.left,
        top = bounds.top,
        right = bounds.right,
        bottom = bounds.bottom,
        occlusionFull = occlusionType == FoldingFeature.OcclusionType.FULL
    )

    private companion object {
        const val TAG = "WelvoVelDuo"
    }
}
