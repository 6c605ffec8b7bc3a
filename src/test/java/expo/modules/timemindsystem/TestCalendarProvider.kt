/*
 * Stands in for the system calendar provider during tests, storing calendars and events in an
 * in-memory SQLite database. Every resolver call is routed to the table named by the first path
 * segment of the URI. Selections and arguments are passed straight through to SQLite. `install`
 * registers it under the calendar authority and returns the instance, so tests can seed or read
 * tables through `db`.
 */
package expo.modules.timemindsystem

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import org.robolectric.Robolectric

/** Robolectric has no calendar provider: this test-only one keeps calendars and events in SQLite. */
class TestCalendarProvider : ContentProvider() {
  /**
   * Set in onCreate, so it can only be used after the provider has been created by `install`.
   */
  lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    // A null path gives an in-memory database that lasts only as long as this provider instance.
    db = SQLiteDatabase.create(null)
    db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_type TEXT, ownerAccount TEXT, name TEXT)")
    // Only the event columns the module reads or writes are declared, and `deleted` defaults to 0
    // so fresh rows count as live.
    db.execSQL(
      "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, uid2445 TEXT, deleted INTEGER DEFAULT 0, " +
        "original_id INTEGER, title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, " +
        "allDay INTEGER, eventTimezone TEXT, eventEndTimezone TEXT)"
    )
    return true
  }

  /**
   * For a URI such as .../events/5 the table is still "events". Any row id in the path is ignored,
   * and only the selection decides which rows match.
   */
  private fun table(uri: Uri) = uri.pathSegments[0]

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
    db.query(table(uri), projection, selection, args, null, null, sort)

  /**
   * The new row id is appended to the incoming URI. A failed insert returns -1, which ends up
   * appended as the id.
   */
  override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
    db.update(table(uri), values, selection, args)

  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete(table(uri), selection, args)

  override fun getType(uri: Uri): String? = null

  companion object {
    /**
     * Registering under CalendarContract.AUTHORITY makes the module's resolver calls land here.
     */
    fun install(): TestCalendarProvider =
      Robolectric.buildContentProvider(TestCalendarProvider::class.java)
        .create(ProviderInfo().apply { authority = CalendarContract.AUTHORITY }).get()
  }
}
