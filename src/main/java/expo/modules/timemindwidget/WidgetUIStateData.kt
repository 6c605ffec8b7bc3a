package expo.modules.timemindwidget

/**
 * Light UI-state counters. Every field defaults to its zero value.
 */
data class WidgetUIStateData(
  val pokeCount: Int = 0,
  val cookieFeedCount: Int = 0,
  val lastInteractionEpoch: Long = 0L,
  val hidePay: Boolean = false,
  val missYouCount: Int = 0,
)
