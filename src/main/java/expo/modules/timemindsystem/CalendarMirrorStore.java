/*
 * Keeps at most one calendar event per task in a local calendar the app owns, and returns that
 * event's row id as a string. lookup first confirms that the calendar row matches a fixed account
 * type, owner and name, then searches for the event by a UID hashed from the install. findOrCreate
 * reuses lookup, and only on a miss inserts through one provider batch. If that batch fails, a
 * second search checks whether another writer already created the event. Every path goes through
 * the ContentResolver, so calendar read and write access are required.
 */
package expo.modules.timemindsystem;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.TimeZone;

public final class CalendarMirrorStore {
  /**
   * Matches a live event that is not a recurrence exception, by calendar id then UID: rows flagged
   * deleted and rows with ORIGINAL_ID set are excluded.
   */
  private static final String MIRROR = CalendarContract.Events.CALENDAR_ID
      + "=? AND "
      + CalendarContract.Events.UID_2445
      + "=? AND "
      + CalendarContract.Events.DELETED
      + "=0 AND "
      + CalendarContract.Events.ORIGINAL_ID
      + " IS NULL";
  /**
   * The arguments must come in the order built by calendarArgs: id, account type, owner, name.
   */
  private static final String OWN_CALENDAR = CalendarContract.Calendars._ID
      + "=? AND "
      + CalendarContract.Calendars.ACCOUNT_TYPE
      + "=? AND "
      + CalendarContract.Calendars.OWNER_ACCOUNT
      + "=? AND "
      + CalendarContract.Calendars.NAME
      + "=?";

  private CalendarMirrorStore() {}

  // Stable per-install event UID derived from the package, its install time and the task id.
  private static String mirrorUid(Context context, String taskId) throws Exception {
    // firstInstallTime changes on reinstall, so a reinstalled app derives new UIDs and will not
    // match events left by an earlier install.
    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    String fingerprint = context.getPackageName() + "/" + info.firstInstallTime + "/" + taskId;
    // URL-safe Base64 of the 32-byte digest without padding yields 43 characters containing no
    // '+', '/' or '='.
    String hash = Base64.encodeToString(
        MessageDigest.getInstance("SHA-256").digest(fingerprint.getBytes(StandardCharsets.UTF_8)),
        Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE
    );
    return hash + "@welvovel.local";
  }

  private static String[] calendarArgs(String calendarId) {
    return new String[] { calendarId, "LOCAL", "WelvoVel", "welvovel_tasks" };
  }

  /**
   * Returns null when the id does not name the app's own calendar, so no other calendar is
   * searched. A null cursor is treated as a failure rather than a miss.
   */
  public static String lookup(Context context, String calendarId, String taskId) throws Exception {
    ContentResolver resolver = context.getContentResolver();
    try (Cursor calendar = resolver.query(
        CalendarContract.Calendars.CONTENT_URI,
        new String[] { CalendarContract.Calendars._ID },
        OWN_CALENDAR,
        calendarArgs(calendarId),
        null
    )) {
      if (calendar == null) throw new IllegalStateException("WelvoVel calendar lookup failed");
      if (!calendar.moveToFirst()) return null;
    }
    // find throws if two live events share the UID, so duplicates surface instead of one being
    // picked silently.
    return find(resolver, new String[] { calendarId, mirrorUid(context, taskId) });
  }

  public static String findOrCreate(
      Context context,
      String calendarId,
      String taskId,
      String title,
      String description,
      String location,
      long startMillis,
      long endMillis,
      boolean allDay
  ) throws Exception {
    String existing = lookup(context, calendarId, taskId);
    if (existing != null) return existing;

    ContentResolver resolver = context.getContentResolver();
    String mirrorUid = mirrorUid(context, taskId);
    String[] identity = { calendarId, mirrorUid };
    // All-day rows are stored in UTC, as the calendar provider expects. Timed events use the
    // device's current zone.
    String timezone = allDay ? "UTC" : TimeZone.getDefault().getID();

    ContentValues values = new ContentValues();
    // A non-numeric id throws NumberFormatException here, before anything is written.
    values.put(CalendarContract.Events.CALENDAR_ID, Long.parseLong(calendarId));
    values.put(CalendarContract.Events.UID_2445, mirrorUid);
    values.put(CalendarContract.Events.TITLE, title);
    values.put(CalendarContract.Events.DESCRIPTION, description);
    values.put(CalendarContract.Events.EVENT_LOCATION, location);
    values.put(CalendarContract.Events.DTSTART, startMillis);
    values.put(CalendarContract.Events.DTEND, endMillis);
    values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
    values.put(CalendarContract.Events.EVENT_TIMEZONE, timezone);
    values.put(CalendarContract.Events.EVENT_END_TIMEZONE, timezone);

    // Atomic batch: the calendar must be ours, no mirror may exist yet, insert, then exactly one mirror.
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    // When lookup returned null because the calendar is not the app's own, this assertion fails
    // the whole batch. find then returns null and the error is rethrown.
    operations.add(ContentProviderOperation.newAssertQuery(CalendarContract.Calendars.CONTENT_URI)
        .withSelection(OWN_CALENDAR, calendarArgs(calendarId))
        .withExpectedCount(1)
        .build());
    operations.add(ContentProviderOperation.newAssertQuery(CalendarContract.Events.CONTENT_URI)
        .withSelection(MIRROR, identity)
        .withExpectedCount(0)
        .build());
    operations.add(ContentProviderOperation.newInsert(CalendarContract.Events.CONTENT_URI)
        .withValues(values)
        .build());
    operations.add(ContentProviderOperation.newAssertQuery(CalendarContract.Events.CONTENT_URI)
        .withSelection(MIRROR, identity)
        .withExpectedCount(1)
        .build());

    try {
      ContentProviderResult[] results = resolver.applyBatch(CalendarContract.AUTHORITY, operations);
      // Index 2 is the insert operation, matching the list order above; reordering the operations
      // would make this read another result.
      return String.valueOf(ContentUris.parseId(results[2].uri));
    } catch (OperationApplicationException error) {
      // A failed batch may mean another writer inserted the same UID first. Re-querying returns
      // that event's id, and otherwise the original error propagates.
      String racedResult = find(resolver, identity);
      if (racedResult != null) return racedResult;
      throw error;
    }
  }

  /**
   * Returns the single matching event id, null when there is none, and throws when there is more
   * than one.
   */
  private static String find(ContentResolver resolver, String[] identity) {
    try (Cursor cursor = resolver.query(
        CalendarContract.Events.CONTENT_URI,
        new String[] { CalendarContract.Events._ID },
        MIRROR,
        identity,
        null
    )) {
      if (cursor == null) throw new IllegalStateException("Calendar lookup failed");

      if (!cursor.moveToFirst()) return null;
      String result = cursor.getString(0);
      if (cursor.moveToNext()) throw new IllegalStateException("Ambiguous calendar mirror UID");
      return result;
    }
  }
}
