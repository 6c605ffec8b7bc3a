// Stand-in for expo-notifications' ExpoSchedulingDelegate: the scheduled notification requests,
// kept in a store of its own (SharedPreferences), which can be listed and removed by identifier.
package expo.modules.notifications.service.delegates

import android.content.Context
import expo.modules.notifications.notifications.model.NotificationContent
import expo.modules.notifications.notifications.model.NotificationRequest
import org.json.JSONObject

class ExpoSchedulingDelegate(context: Context) {
  private val store = context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)

  /** Keeps a request; one with the same identifier is replaced. */
  fun scheduleNotification(request: NotificationRequest) {
    val entry = JSONObject().put("identifier", request.identifier)
    request.content.body?.let { entry.put("body", it) }
    store.edit().putString(request.identifier, entry.toString()).commit()
  }

  fun getAllScheduledNotifications(): Collection<NotificationRequest> =
    store.all.values.filterIsInstance<String>().map { text ->
      val entry = JSONObject(text)
      NotificationRequest(entry.getString("identifier"), NotificationContent(entry.optJSONObject("body")))
    }

  fun removeScheduledNotifications(identifiers: Collection<String>) {
    val editor = store.edit()
    identifiers.forEach { editor.remove(it) }
    editor.commit()
  }

  private companion object {
    const val STORE = "expo.modules.notifications.scheduled"
  }
}
