/*
 * Holds the event fields of one calendar mirror write as an Expo record, each field starting at
 * zero, empty text or false.
 */
package expo.modules.timemindsystem

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** Event fields for one calendar mirror write. */
internal class CalendarMirrorInput : Record {
    @Field
    var startMs: Long = 0

    @Field
    var endMs: Long = 0

    @Field
    val title: String = ""

    @Field
    val notes: String = ""

    @Field
    val location: String = ""

    @Field
    var allDay: Boolean = false
}
