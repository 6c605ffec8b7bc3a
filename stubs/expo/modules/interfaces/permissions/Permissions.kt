// Stand-in for expo-modules-core's permissions interfaces. The host's Permissions answers from the
// permissions the app holds (it shows no dialog).
package expo.modules.interfaces.permissions

enum class PermissionsStatus {
  GRANTED,
  UNDETERMINED,
  DENIED
}

class PermissionsResponse(val status: PermissionsStatus, val canAskAgain: Boolean = true)

fun interface PermissionsResponseListener {
  fun onResult(result: Map<String, PermissionsResponse>)
}

interface Permissions {
  fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}
