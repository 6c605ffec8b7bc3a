/*
 * Picks the configured anniversary if it is in the list, otherwise the nearest one, and returns it
 * together with the remaining items in nearest order. An empty list gives null and an empty list.
 */
package expo.modules.timemindwidget

object AnniversarySelection {
  fun select(
    items: List<WidgetAnniversary>,
    configuredId: String?,
    today: Long,
    lunar: LunarCalendarOps,
  ): Pair<WidgetAnniversary?, List<WidgetAnniversary>> {
    val ordered = AnniversaryRules.nearest(items, today, lunar)
    val featured = ordered.firstOrNull { it.id == configuredId } ?: ordered.firstOrNull()
    return featured to ordered.filterNot { it.id == featured?.id }
  }
}
