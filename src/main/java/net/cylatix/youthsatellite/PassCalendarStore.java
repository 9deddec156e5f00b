/*
 * Keeps one local calendar of pass events in step with a JSON event list through the Android
 * calendar provider. sync finds or creates that calendar and indexes its existing events by the
 * uid stored in SYNC_DATA1. It then inserts or updates each still-relevant event and deletes every
 * row whose uid was not matched. All writes use sync-adapter URIs for the local account.
 */
package net.cylatix.youthsatellite;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PassCalendarStore {
    /**
     * Marking the URI with caller_is_syncadapter plus the account name and local type lets the
     * provider accept a calendar created by the app and writes to sync-only columns such as
     * SYNC_DATA1.
     */
    private static Uri adapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_name", "SatelliteTracker")
                .appendQueryParameter("account_type", CalendarContract.ACCOUNT_TYPE_LOCAL).build();
    }

    public static synchronized void sync(Context context, JSONArray events) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        long calendar = -1;
        try (Cursor c = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.ACCOUNT_NAME + "=? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + "=? AND " + CalendarContract.Calendars.NAME + "=?",
                new String[]{"SatelliteTracker", CalendarContract.ACCOUNT_TYPE_LOCAL, "satellite-passes"}, null)) {
            if (c != null && c.moveToFirst()) calendar = c.getLong(0);
        }
        // No calendar matched the account, type and name, so one is created with owner access,
        // visible and syncing, and its id is taken from the URI the insert returns.
        if (calendar < 0) {
            ContentValues v = new ContentValues();
            v.put(CalendarContract.Calendars.ACCOUNT_NAME, "SatelliteTracker");
            v.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            v.put(CalendarContract.Calendars.NAME, "satellite-passes");
            v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "卫星过境 · 跟踪台");
            v.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xff1598b5);
            v.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
            v.put(CalendarContract.Calendars.OWNER_ACCOUNT, "SatelliteTracker");
            v.put(CalendarContract.Calendars.VISIBLE, 1); v.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
            calendar = ContentUris.parseId(resolver.insert(adapter(CalendarContract.Calendars.CONTENT_URI), v));
        }
        // Maps each stored uid to its row id. Any uid still in the map after the loop below was
        // absent from the input or filtered out, and its row is deleted.
        Map<String, Long> existing = new HashMap<>();
        try (Cursor c = resolver.query(CalendarContract.Events.CONTENT_URI, new String[]{
                CalendarContract.Events._ID, CalendarContract.Events.SYNC_DATA1}, CalendarContract.Events.CALENDAR_ID + "=?",
                new String[]{String.valueOf(calendar)}, null)) {
            while (c != null && c.moveToNext()) existing.put(c.getString(1), c.getLong(0));
        }
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            // Skips cancelled events, events whose reminderEnabled is false (a missing flag counts
            // as enabled) and events that have already ended. Their rows stay in existing and are
            // removed at the end.
            if (e.optBoolean("cancelled") || !e.optBoolean("reminderEnabled", true) || e.getLong("los") < System.currentTimeMillis()) continue;
            // remove both finds the row and marks the uid as kept. A uid repeated later in the
            // list no longer finds a row, so it is inserted again as a second event.
            String uid = e.getString("uid"); Long id = existing.remove(uid);
            ContentValues v = new ContentValues();
            v.put(CalendarContract.Events.CALENDAR_ID, calendar); v.put(CalendarContract.Events.TITLE, e.getString("name") + " · 卫星过境");
            // aos and los are epoch milliseconds stored directly as start and end. For example,
            // 1700000000000 to 1700000600000 gives a ten-minute event.
            v.put(CalendarContract.Events.DTSTART, e.getLong("aos")); v.put(CalendarContract.Events.DTEND, e.getLong("los"));
            v.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC"); v.put(CalendarContract.Events.SYNC_DATA1, uid); v.put(CalendarContract.Events.HAS_ALARM, 0);
            JSONObject station = e.getJSONObject("station");
            // The description carries an app-scheme link with the satellite id, pass window,
            // station coordinates and name, and the event uid.
            Uri link = new Uri.Builder().scheme("youthsatellite").authority("prepare").appendQueryParameter("prepare", e.getString("noradId"))
                    .appendQueryParameter("aos", e.getString("aos")).appendQueryParameter("los", e.getString("los"))
                    .appendQueryParameter("lat", station.getString("latitude")).appendQueryParameter("lon", station.getString("longitude"))
                    .appendQueryParameter("station", station.getString("name")).appendQueryParameter("event", uid).build();
            v.put(CalendarContract.Events.DESCRIPTION, "提醒由卫星跟踪台发送，避免重复提醒。\n打开打星准备：" + link);
            v.put(CalendarContract.Events.EVENT_LOCATION, station.getString("name"));
            // A known uid updates its existing row in place; an unknown uid inserts a new row,
            // tagged with the uid for the next sync.
            if (id == null) resolver.insert(adapter(CalendarContract.Events.CONTENT_URI), v);
            else resolver.update(adapter(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id)), v, null, null);
        }
        // Rows left in existing belong to passes no longer wanted and are deleted through the
        // sync-adapter URI.
        for (long old : existing.values()) resolver.delete(adapter(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, old)), null, null);
    }
}
