// Stand-in for expo-notifications' NotificationContent: the payload ("data") a notification was
// scheduled with.
package expo.modules.notifications.notifications.model

import org.json.JSONObject

class NotificationContent(val body: JSONObject?)
