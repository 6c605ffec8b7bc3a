// Stand-in for expo-modules-core's CodedException: an error with the code JavaScript receives.
package expo.modules.kotlin.exception

open class CodedException(
  val code: String,
  message: String?,
  cause: Throwable?
) : Exception(message, cause)
