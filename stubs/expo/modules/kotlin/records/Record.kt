// Stand-in for expo-modules-core's Record: a class whose @Field properties are filled from a JS object.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
