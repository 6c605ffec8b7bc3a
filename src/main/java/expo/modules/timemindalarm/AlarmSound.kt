/*
 * Builds the ordered list of candidate alarm sounds and decides whether playback can start right
 * away.
 */
package expo.modules.timemindalarm

/**
 * Nulls are dropped and duplicates removed, keeping each value's first position in the list.
 */
internal fun <T : Any> alarmSoundSources(
  defaultAlarm: T?,
  actualAlarm: T?,
  systemAlarm: T?,
  defaultRingtone: T?,
  defaultNotification: T?,
): List<T> = listOfNotNull(defaultAlarm, actualAlarm, systemAlarm, defaultRingtone, defaultNotification).distinct()

internal fun shouldPlayImmediately(focusResult: Int, delayedResult: Int): Boolean = focusResult != delayedResult
