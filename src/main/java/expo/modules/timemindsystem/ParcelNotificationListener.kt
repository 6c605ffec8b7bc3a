/*
 * Reports whether notification listener access is on, true if the app's package is in the enabled
 * listener list or, on Android 8.1 and up, if the platform grants the listener component access;
 * any exception yields false.
 */
package expo.modules.timemindsystem

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationManagerCompat

/**
 * Whether the user has granted [ParcelNotificationListener] access.
 */
internal fun paymentNotificationAccessGranted(ctx: Context): Boolean = try {
  NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.packageName) ||
    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 &&
      ctx
        .getSystemService(NotificationManager::class.java)
        ?.isNotificationListenerAccessGranted(
          ComponentName(ctx, ParcelNotificationListener::class.java)
        ) == true)
} catch (_: Exception) {
  false
}

/**
 * Feeds posted notifications to [ParcelNotificationStore] (when enabled, for the owner of that
 * moment) and to [PaymentNotificationStore] (payment apps whose source is configured).
 */
class ParcelNotificationListener : NotificationListenerService() {
  override fun onNotificationPosted(sbn: StatusBarNotification) {
    val extras = sbn.notification?.extras ?: return
    try {
      if (ParcelNotificationStore.isEnabled(this)) {
        // The owner is read before the work, so a row lands only under the owner and epoch it was
        // seen under.
        val owner = ParcelNotificationStore.ownerState(this)
        ParcelNotificationStore.offer(
          this,
          ParcelNotificationStore.extractText(extras),
          sbn.packageName,
          sbn.postTime,
          expectedOwnerId = owner["ownerId"],
          expectedOwnerEpoch = owner["ownerEpoch"],
        )
      }
    } catch (_: Exception) {
    }
    try {
      val source = PaymentNotificationStore.sourceForPackage(sbn.packageName) ?: return
      val config = PaymentNotificationStore.configuration(this)
      if (!config.allows(source, sbn.postTime)) return
      val text = PaymentNotificationStore.candidateText(
        source,
        extras.getCharSequence(Notification.EXTRA_TITLE) ?: "",
        extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: extras.getCharSequence(Notification.EXTRA_TEXT) ?: "",
      ) ?: return
      PaymentNotificationStore.offer(this, config, source, sbn.key, sbn.postTime, text)
    } catch (_: Exception) {
    }
  }
}
