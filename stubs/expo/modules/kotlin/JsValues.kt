// Part of the Expo stand-in: converts JSON (what JavaScript passes) to the parameter types of a
// module function as Expo does, and results back to JSON.
package expo.modules.kotlin

import android.os.Bundle
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import kotlin.reflect.KClass
import kotlin.reflect.KType
import org.json.JSONArray
import org.json.JSONObject

object JsValues {
  /** JSON array text → plain values (Map, List, String, Boolean, Double, null), as JS hands them on. */
  fun parseArray(json: String): List<Any?> = plain(JSONArray(json.ifBlank { "[]" })) as List<Any?>

  fun plain(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    is Number -> value.toDouble()
    else -> value
  }

  fun convertArguments(args: List<Any?>, types: List<KType>): List<Any?> {
    val required = types.size - types.reversed().takeWhile { it.isMarkedNullable }.size
    if (args.size < required || args.size > types.size) {
      throw CodedException(
        "ERR_INVALID_ARGS_NUMBER",
        "Received ${args.size} arguments, but ${if (required == types.size) "$required" else "$required-${types.size}"} was expected",
        null
      )
    }
    return types.mapIndexed { i, type -> convert(args.getOrNull(i), type) }
  }

  fun convert(value: Any?, type: KType): Any? {
    if (value == null) {
      if (type.isMarkedNullable) return null
      throw CodedException("ERR_ARGUMENT_CAST", "Argument of type $type cannot be null", null)
    }
    val classifier = type.classifier as? KClass<*> ?: return value
    val inner = type.arguments.map { it.type }
    return convertTo(value, classifier.java, inner.getOrNull(inner.size - 1)?.let { elementType -> { item: Any? -> convert(item, elementType) } })
  }

  private fun convertJava(value: Any?, type: Type): Any? {
    if (value == null) return null
    return when (type) {
      is Class<*> -> convertTo(value, type, null)
      is ParameterizedType -> {
        val elementType = type.actualTypeArguments.last().let { if (it is WildcardType) it.upperBounds[0] else it }
        convertTo(value, type.rawType as Class<*>) { item -> convertJava(item, elementType) }
      }
      else -> value
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun convertTo(value: Any, type: Class<*>, element: ((Any?) -> Any?)?): Any? {
    fun fail(): Nothing =
      throw CodedException("ERR_ARGUMENT_CAST", "Cannot convert '$value' to ${type.simpleName}", null)
    val number = value as? Number
    // Types without a branch here, such as arrays, Uri or File, end in fail() and give
    // ERR_ARGUMENT_CAST, whereas Expo has converters for them.
    return when {
      type == Any::class.java || type == Object::class.java -> value
      type == String::class.java -> value as? String ?: fail()
      type == Boolean::class.javaObjectType || type == Boolean::class.javaPrimitiveType -> value as? Boolean ?: fail()
      type == Int::class.javaObjectType || type == Int::class.javaPrimitiveType -> number?.toInt() ?: fail()
      type == Long::class.javaObjectType || type == Long::class.javaPrimitiveType -> number?.toLong() ?: fail()
      type == Double::class.javaObjectType || type == Double::class.javaPrimitiveType -> number?.toDouble() ?: fail()
      type == Float::class.javaObjectType || type == Float::class.javaPrimitiveType -> number?.toFloat() ?: fail()
      Collection::class.java.isAssignableFrom(type) || Iterable::class.java.isAssignableFrom(type) ->
        (value as? List<Any?> ?: fail()).map { element?.invoke(it) ?: it }
      Map::class.java.isAssignableFrom(type) ->
        (value as? Map<String, Any?> ?: fail()).mapValues { element?.invoke(it.value) ?: it.value }
      Record::class.java.isAssignableFrom(type) -> record(value as? Map<String, Any?> ?: fail(), type)
      // Enums are matched only by constant name, so a constant like Color("red") must be passed as
      // "RED"; Expo instead matches an enum whose constructor takes one parameter by that
      // parameter's value.
      type.isEnum -> type.enumConstants.firstOrNull { (it as Enum<*>).name == value } ?: fail()
      else -> fail()
    }
  }

  private fun record(values: Map<String, Any?>, type: Class<*>): Any {
    val constructor = type.getDeclaredConstructor().apply { isAccessible = true }
    val record = constructor.newInstance()
    for (field in recordFields(type)) {
      val key = field.getAnnotation(Field::class.java).key.ifEmpty { field.name }
      if (!values.containsKey(key)) continue
      val converted = convertJava(values[key], field.genericType) ?: if (field.type.isPrimitive) continue else null
      field.isAccessible = true
      field.set(record, converted)
    }
    return record
  }

  private fun recordFields(type: Class<*>): List<java.lang.reflect.Field> =
    generateSequence(type) { it.superclass }.flatMap { it.declaredFields.asSequence() }
      .filter { it.isAnnotationPresent(Field::class.java) }.toList()

  /** A result → org.json values. */
  fun json(value: Any?): Any = when (value) {
    null, Unit -> JSONObject.NULL
    is String, is Boolean, is Int, is Long, is Double, is Float, is Short, is Byte -> value
    is Map<*, *> -> JSONObject().also { obj -> value.forEach { (k, v) -> obj.put(k.toString(), json(v)) } }
    is Iterable<*> -> JSONArray().also { array -> value.forEach { array.put(json(it)) } }
    is Array<*> -> json(value.toList())
    is IntArray -> json(value.toList())
    is LongArray -> json(value.toList())
    is DoubleArray -> json(value.toList())
    is FloatArray -> json(value.toList())
    is BooleanArray -> json(value.toList())
    is Bundle -> json(value.keySet().associateWith { @Suppress("DEPRECATION") value.get(it) })
    is Record -> json(recordFields(value.javaClass).associate { field ->
      field.isAccessible = true
      field.getAnnotation(Field::class.java).key.ifEmpty { field.name } to field.get(value)
    })
    is Enum<*> -> value.name
    else -> value.toString()
  }

  fun stringify(value: Any?): String = when (val converted = json(value)) {
    is JSONObject, is JSONArray -> converted.toString()
    else -> JSONArray().put(converted).toString().removeSurrounding("[", "]")
  }
}
