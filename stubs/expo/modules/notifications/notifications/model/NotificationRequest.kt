// Stand-in for expo-notifications' NotificationRequest: a scheduled notification's identifier and
// content (only what the widget's reminder cleanup reads).
package expo.modules.notifications.notifications.model

class NotificationRequest(val identifier: String, val content: NotificationContent)
