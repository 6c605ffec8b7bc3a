// Stand-in for expo-modules-core's module definition DSL: Name, Events, Function, AsyncFunction
// (the parameter types are kept, so that JavaScript values are converted as Expo converts them; a
// trailing Promise parameter means the body settles it) and the lifecycle hooks.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.content.Intent
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KType
import kotlin.reflect.typeOf

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class FunctionComponent(
  val name: String,
  val isAsync: Boolean,
  val parameterTypes: List<KType>,
  val body: (List<Any?>) -> Any?
) {
  var queue: Queues = Queues.DEFAULT
    private set

  /** True when the last parameter is a Promise that the body settles itself. */
  val takesPromise: Boolean
    get() = parameterTypes.lastOrNull()?.classifier == Promise::class

  fun runOnQueue(queue: Queues): FunctionComponent = apply { this.queue = queue }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionComponent>,
  val hooks: List<Pair<String, Any>>
) {
  fun hooks(kind: String): List<Any> = hooks.filter { it.first == kind }.map { it.second }
}

class ModuleDefinitionBuilder {
  /**
   * This stays empty when Name is never called, whereas Expo then falls back to the module's class
   * name.
   */
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = linkedMapOf<String, FunctionComponent>()
  private val hooks = mutableListOf<Pair<String, Any>>()

  fun build() = ModuleDefinitionData(name, events.toList(), functions.toMap(), hooks.toList())

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg events: String) {
    this.events += events
  }

  fun OnCreate(body: () -> Unit) = hooks.add("create" to body)

  fun OnDestroy(body: () -> Unit) = hooks.add("destroy" to body)

  fun OnActivityEntersForeground(body: () -> Unit) = hooks.add("foreground" to body)

  fun OnActivityEntersBackground(body: () -> Unit) = hooks.add("background" to body)

  fun OnActivityDestroys(body: () -> Unit) = hooks.add("activityDestroys" to body)

  fun OnNewIntent(body: (Intent) -> Unit) = hooks.add("newIntent" to body)

  fun OnStartObserving(eventName: String, body: () -> Unit) = hooks.add("startObserving:$eventName" to body)

  fun OnStopObserving(eventName: String, body: () -> Unit) = hooks.add("stopObserving:$eventName" to body)

  fun add(name: String, isAsync: Boolean, types: List<KType>, body: (List<Any?>) -> Any?): FunctionComponent =
    FunctionComponent(name, isAsync, types, body).also { functions[name] = it }

  @JvmName("FunctionWithoutArgs")
  inline fun Function(name: String, crossinline body: () -> Any?) =
    add(name, false, emptyList()) { body() }

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(name, false, listOf(typeOf<P0>())) { args -> body(args[0] as P0) }

  /**
   * Function overloads stop at two parameters here, so a synchronous function with more does not
   * compile against this stub, though Expo offers overloads for more.
   */
  inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    add(name, false, listOf(typeOf<P0>(), typeOf<P1>())) { args -> body(args[0] as P0, args[1] as P1) }

  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    add(name, true, emptyList()) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, true, listOf(typeOf<P0>())) { args -> body(args[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { args -> body(args[0] as P0, args[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { args ->
    body(args[0] as P0, args[1] as P1, args[2] as P2)
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { args ->
    body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3)
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) { args ->
    body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4)
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5) -> R
  ) = add(
    name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>())
  ) { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4, args[5] as P5) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5, P6) -> R
  ) = add(
    name, true,
    listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>())
  ) { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4, args[5] as P5, args[6] as P6) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6, reified P7> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5, P6, P7) -> R
  ) = add(
    name, true,
    listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>(), typeOf<P7>())
  ) { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4, args[5] as P5, args[6] as P6, args[7] as P7) }
}
