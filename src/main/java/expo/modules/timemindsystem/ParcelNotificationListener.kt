/*
 * Reports whether notification listener access is on, true if the app's package is in the enabled
 * listener list or, on Android 8.1 and up, if the platform grants the listener component access;
 * any exception yields false.
 */
package expo.modules.timemindsystem

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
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
