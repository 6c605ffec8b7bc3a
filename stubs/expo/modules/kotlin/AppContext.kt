// Stand-in for expo-modules-core's AppContext and module registry. It creates the modules, runs
// their hooks as the activity's lifecycle goes, and plays the JavaScript side: call a function by
// its JS name with JSON arguments (converted to the parameter types as Expo converts JS values),
// start and stop observing an event, and receive the events that modules send.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CopyOnWriteArrayList

class AppContext(context: Context) {
  val reactContext: Context? = context.applicationContext ?: context

  var currentActivity: Activity? = null
    private set

  val permissions: Permissions? = object : Permissions {
    override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) =
      responseListener.onResult(permissions.associateWith { name ->
        val granted = reactContext?.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED
        PermissionsResponse(if (granted) PermissionsStatus.GRANTED else PermissionsStatus.DENIED)
      })
  }

  /** The modules by JS name, with their definitions, in the order they were listed. */
  val modules = linkedMapOf<String, Pair<Module, ModuleDefinitionData>>()

  /** Receives every event a module sends: (module name, event name, body). */
  val eventListeners = CopyOnWriteArrayList<(String, String, Map<String, Any?>?) -> Unit>()

  var started = false
    private set

  fun start(moduleClasses: List<Class<out Module>>) {
    started = true
    val created = moduleClasses.map { type ->
      type.getDeclaredConstructor().newInstance().also { it.appContext = this }
    }
    created.forEach { module ->
      val definition = module.definition()
      modules[definition.name] = module to definition
    }
    run("create")
  }

  fun destroy() = run("destroy")

  fun onHostResume(activity: Activity) {
    currentActivity = activity
    run("foreground")
  }

  fun onHostPause(activity: Activity) = run("background")

  fun onHostDestroy(activity: Activity) {
    run("activityDestroys")
    if (currentActivity === activity) currentActivity = null
  }

  @Suppress("UNCHECKED_CAST")
  fun onNewIntent(intent: Intent) = modules.values.forEach { (_, definition) ->
    definition.hooks("newIntent").forEach { (it as (Intent) -> Unit)(intent) }
  }

  fun startObserving(module: String, event: String) = hook(module, "startObserving:$event")

  fun stopObserving(module: String, event: String) = hook(module, "stopObserving:$event")

  internal fun emit(module: Module, event: String, body: Map<String, Any?>?) {
    val name = modules.entries.firstOrNull { it.value.first === module }?.key ?: module.javaClass.simpleName
    eventListeners.forEach { it(name, event, body) }
  }

  /**
   * Calls [function] of [module] with the arguments of a JSON array. Runs on the calling thread, or
   * is posted to the main thread for Queues.MAIN when called from another; the returned promise
   * settles when the function returns, or later when the function settles its Promise itself.
   */
  fun call(module: String, function: String, argsJson: String = "[]"): HostPromise {
    val promise = HostPromise()
    val definition = modules[module]?.second
    val component = definition?.functions?.get(function)
    if (component == null) {
      promise.reject("ERR_FUNCTION_NOT_FOUND", "$module.$function is not defined", null)
      return promise
    }
    val work = Runnable {
      try {
        val declared = if (component.takesPromise) component.parameterTypes.dropLast(1) else component.parameterTypes
        val args = JsValues.convertArguments(JsValues.parseArray(argsJson), declared).toMutableList<Any?>()
        if (component.takesPromise) {
          args += promise
          component.body(args)
        } else {
          promise.resolve(component.body(args))
        }
      } catch (e: CodedException) {
        promise.reject(e)
      } catch (e: Exception) {
        promise.reject("ERR_UNEXPECTED", e.message ?: e.toString(), e)
      }
    }
    if (component.queue == Queues.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
      Handler(Looper.getMainLooper()).post(work)
    } else {
      work.run()
    }
    return promise
  }

  private fun run(kind: String) = modules.values.forEach { (_, definition) -> runHooks(definition, kind) }

  private fun hook(module: String, kind: String) = modules[module]?.let { runHooks(it.second, kind) }

  @Suppress("UNCHECKED_CAST")
  private fun runHooks(definition: ModuleDefinitionData, kind: String) =
    definition.hooks(kind).forEach { (it as () -> Unit)() }
}

/** The promise a host call returns: settled once, with a value or an error code and message. */
class HostPromise : Promise {
  @Volatile var settled = false
    private set
  var value: Any? = null
    private set
  var errorCode: String? = null
    private set
  var errorMessage: String? = null
    private set

  @Synchronized
  override fun resolve(value: Any?) {
    if (settled) return
    this.value = value
    settled = true
  }

  @Synchronized
  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (settled) return
    errorCode = code
    errorMessage = message
    settled = true
  }

  /** `{"result": …}`, `{"error": {"code", "message"}}` or `{"pending": true}` as JSON text. */
  fun toJson(): String = JsValues.stringify(
    when {
      !settled -> mapOf("pending" to true)
      errorCode != null -> mapOf("error" to mapOf("code" to errorCode, "message" to errorMessage))
      else -> mapOf("result" to value)
    }
  )
}
