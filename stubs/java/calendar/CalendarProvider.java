package calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the phone's calendar provider (authority com.android.calendar), which Robolectric
 * lacks. It keeps calendars and events in SQLite and answers the queries, inserts, updates and
 * deletes on content://com.android.calendar/calendars and /events that PassCalendarStore makes.
 * Selections and their arguments are passed on as given; as on a phone, only the sync adapter
 * (caller_is_syncadapter=true) may insert a calendar.
 */
public class CalendarProvider extends ContentProvider {
  private SQLiteDatabase db;

  @Override public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
      + " name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER,"
      + " ownerAccount TEXT, visible INTEGER, sync_events INTEGER)");
    db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
      + " dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, sync_data1 TEXT, hasAlarm INTEGER,"
      + " description TEXT, eventLocation TEXT)");
    return true;
  }

  /** The table a URI names, "calendars" or "events". */
  private static String table(Uri uri) {
    String table = uri.getPathSegments().get(0);
    if (!table.equals("calendars") && !table.equals("events")) throw new IllegalArgumentException("Unknown URI " + uri);
    return table;
  }

  /** The selection, narrowed to one row where the URI ends in its id. */
  private static String where(Uri uri, String selection) {
    if (uri.getPathSegments().size() < 2) return selection;
    return "_id=?" + (selection == null ? "" : " AND (" + selection + ")");
  }

  private static String[] args(Uri uri, String[] selectionArgs) {
    if (uri.getPathSegments().size() < 2) return selectionArgs;
    String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
    args[0] = String.valueOf(ContentUris.parseId(uri));
    if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
    return args;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    String table = table(uri);
    if (table.equals("calendars") && !"true".equals(uri.getQueryParameter("caller_is_syncadapter"))) {
      throw new IllegalArgumentException("Only a sync adapter may insert a calendar");
    }
    return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insertOrThrow(table, null, values));
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    return db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
  }

  @Override public String getType(Uri uri) { return null; }
}
