/*
 * Downloads the pass subscription snapshot and turns it into scheduled local notifications and,
 * when enabled, calendar events, recording status in the pass-background preferences.
 * fetchAndApply sends the request, caps the body size and passes the parsed snapshot to apply.
 * apply keeps selected upcoming passes and validates them, then rebuilds reminders only when a
 * signature of the events and permission states has changed. Both are static synchronized and
 * share the class lock that PassCalendarPlugin also takes. apply finally stores the snapshot,
 * revision, time and a warning string.
 */
package net.cylatix.youthsatellite;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.capacitorjs.plugins.localnotifications.LocalNotification;
import com.capacitorjs.plugins.localnotifications.LocalNotificationManager;
import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.getcapacitor.CapConfig;
import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PassSyncEngine {
    /**
     * One preferences file shared by this class and the plugin. It holds the owner token, last
     * snapshot, signature, calendar flag and sync status.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pass-background", Context.MODE_PRIVATE);
    }

    /** Fetches one subscription snapshot and applies it. */
    public static synchronized JSONObject fetchAndApply(Context context, String token, String method,
                                                        JSONObject input, boolean background) throws Exception {
        // POST goes to the refresh path and any other method to the base path. Redirects are not
        // followed, so a redirect status fails the 200 check below.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.tracker.example/satellite/subscriptions"
                + ("POST".equals(method) ? "/refresh" : "")).openConnection();
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(20_000); connection.setReadTimeout(90_000);
        connection.setRequestMethod(method); connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("X-Satellite-Native", "android"); connection.setRequestProperty("Content-Type", "application/json");
        try {
            // Every non-GET request sends a JSON body, or {} when input is null.
            if (!"GET".equals(method)) {
                connection.setDoOutput(true);
                byte[] data = (input == null ? "{}" : input.toString()).getBytes(StandardCharsets.UTF_8);
                try (OutputStream o = connection.getOutputStream()) { o.write(data); }
            }
            // Any status other than 200 throws with the code in the message, before the body is
            // read.
            if (connection.getResponseCode() != 200) throw new Exception("订阅服务 HTTP " + connection.getResponseCode());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (java.io.InputStream i = connection.getInputStream()) {
                byte[] buffer = new byte[8192]; int n; while ((n = i.read(buffer)) != -1) {
                    // The size is checked before each chunk is appended. For example, 7,995,000
                    // bytes already held plus an 8,192-byte read gives 8,003,192, which is over
                    // the limit and throws.
                    if (bytes.size() + n > 8_000_000) throw new Exception("订阅数据过大");
                    bytes.write(buffer, 0, n);
                }
            }
            JSONObject snapshot = new JSONObject(bytes.toString("UTF-8"));
            apply(context, snapshot, token, background); return snapshot;
        } finally { connection.disconnect(); }
    }

    /**
     * Builds the link stored in each notification. A missing station, coordinate, name, id or time
     * field throws a JSONException, which makes this double as a field check.
     */
    public static String link(JSONObject event) throws Exception {
        JSONObject station = event.getJSONObject("station");
        return new Uri.Builder().scheme("https").authority("localhost").path("/")
                .appendQueryParameter("prepare", event.getString("noradId"))
                .appendQueryParameter("aos", event.getString("aos"))
                .appendQueryParameter("los", event.getString("los"))
                .appendQueryParameter("lat", station.getString("latitude"))
                .appendQueryParameter("lon", station.getString("longitude"))
                .appendQueryParameter("station", station.getString("name"))
                .appendQueryParameter("event", event.getString("uid")).build().toString();
    }

    public static synchronized void apply(Context context, JSONObject snapshot,
                                           String token, boolean background) throws Exception {
        SharedPreferences prefs = prefs(context);
        // A snapshot fetched with a token other than the stored owner is ignored, and nothing is
        // scheduled or stored.
        if (!token.equals(prefs.getString("owner", ""))) return;
        long updated = snapshot.getLong("updated");
        JSONArray input = snapshot.getJSONArray("events");
        // More than 10,000 events rejects the whole snapshot before any filtering.
        if (input.length() > 10_000) throw new Exception("订阅事件过多");
        JSONArray selectedJson = snapshot.getJSONObject("config").optJSONArray("reminderEventIds");
        java.util.Set<String> selected = new java.util.HashSet<>();
        // Only uids listed in config.reminderEventIds are eligible; a missing list selects
        // nothing.
        if (selectedJson != null) for (int i = 0; i < selectedJson.length(); i++) selected.add(selectedJson.getString(i));
        JSONArray events = new JSONArray();
        // An event is kept only if it is selected, has reminderEnabled present and true, is not
        // cancelled and ends after now.
        for (int i = 0; i < input.length(); i++) { JSONObject e = input.getJSONObject(i); if (selected.contains(e.getString("uid")) && e.optBoolean("reminderEnabled", false) && !e.optBoolean("cancelled") && e.getLong("los") > System.currentTimeMillis()) events.put(e); }

        java.util.Set<String> ids = new java.util.HashSet<>(); long now = System.currentTimeMillis();
        // All checks run before any side effect. A duplicate uid, a noradId that is not 1 to 9
        // digits, an end not after the start, a missing minutes array or a field link needs each
        // throws, leaving earlier notifications and preferences as they were.
        for (int i = 0; i < events.length(); i++) { JSONObject e = events.getJSONObject(i); if (!ids.add(e.getString("uid")) || !e.getString("noradId").matches("[0-9]{1,9}") || e.getLong("los") <= e.getLong("aos")) throw new Exception("订阅日程无效"); e.getJSONArray("minutes"); link(e); }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(new NotificationChannel("satellite-passes", "卫星过境提醒", NotificationManager.IMPORTANCE_HIGH));
        boolean notify = NotificationManagerCompat.from(context).areNotificationsEnabled();
        boolean calendar = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
        // The exact-alarm permission is checked only from Android 12 on; earlier versions count as
        // allowed.
        boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
        // The signature joins the filtered events with the notification, calendar and exact-alarm
        // states and the calendar flag. An identical snapshot under the same permissions skips
        // rescheduling and only refreshes status.
        String signature = events.toString() + notify + calendar + exact + prefs.getBoolean("calendar", false);
        if (!signature.equals(prefs.getString("signature", ""))) {
            List<JSONObject> entries = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) { JSONObject e = events.getJSONObject(i); if (e.optBoolean("cancelled")) continue;
                // Each minutes value must be 1 to 1440. The fire time is aos minus that many
                // minutes: aos 1700000000000 with 15 gives 1699999100000, which is kept only if it
                // is more than one second ahead.
                JSONArray minutes = e.getJSONArray("minutes"); for (int j = 0; j < minutes.length(); j++) { int m = minutes.getInt(j); if (m < 1 || m > 1440) throw new Exception("提醒时间无效"); long at = e.getLong("aos") - m * 60_000L; if (at > now + 1000) entries.add(new JSONObject().put("at", at).put("minutes", m).put("event", e)); } }
            // Sorting by fire time before the 400 cap keeps the soonest reminders.
            entries.sort(java.util.Comparator.comparingLong(x -> x.optLong("at")));
            List<LocalNotification> notifications = new ArrayList<>(); SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Ids run from 1 upward in time order, so each rebuild reuses the same ids after
            // cancelAll.
            for (int i = 0; i < Math.min(400, entries.size()); i++) { JSONObject entry = entries.get(i); JSONObject e = entry.getJSONObject("event");
                JSObject o = new JSObject(); o.put("id", i + 1); o.put("title", e.getString("name") + " · " + entry.getInt("minutes") + " 分钟后过境"); o.put("body", "点击进入本次过境的打星准备"); o.put("channelId", "satellite-passes");
                // schedule.at is written as a UTC ISO-8601 string with milliseconds, and extra.url
                // carries the prepare link.
                JSObject schedule = new JSObject(); schedule.put("at", format.format(new Date(entry.getLong("at")))); schedule.put("allowWhileIdle", true); o.put("schedule", schedule); o.put("extra", new JSObject().put("url", link(e)));
                notifications.add(LocalNotification.Companion.buildNotificationFromJSObject(o)); }
            // The calendar is written only when the plugin has set the calendar flag and both
            // permissions are still granted.
            if (prefs.getBoolean("calendar", false) && calendar) PassCalendarStore.sync(context, events);
            // Pending reminders with id 999999 are kept and rescheduled after all others are cancelled.
            NotificationStorage storage = new NotificationStorage(context);
            LocalNotificationManager manager = new LocalNotificationManager(storage, null, context, CapConfig.loadDefault(context));
            for (LocalNotification old : storage.getSavedNotifications()) if (old.getId() != null && old.getId() == 999_999 && old.getSchedule() != null && old.getSchedule().getAt() != null && old.getSchedule().getAt().getTime() > now) notifications.add(old);
            // cancelAll runs even when notifications are disabled. In that case nothing is
            // rescheduled, including the kept id 999999 entries.
            manager.cancelAll();
            // A null result from schedule throws before the signature is saved, so the next apply
            // retries the whole rebuild.
            if (notify) { if (manager.schedule(null, notifications) == null) throw new Exception("系统通知被关闭"); storage.appendNotifications(notifications); }
            // reminderCount is the number scheduled, capped at 400, or 0 when notifications are
            // off.
            prefs.edit().putString("signature", signature).putInt("eventCount", events.length()).putInt("reminderCount", notify ? Math.min(400, entries.size()) : 0).apply();
        }
        // Only one permission warning is reported, chosen in the order notifications, exact
        // alarms, then calendar.
        String warning = !notify ? "通知权限已关闭" : !exact ? "精确提醒权限未开启，系统可能延迟提醒" : prefs.getBoolean("calendar", false) && !calendar ? "日历权限已关闭，未更新日历" : "";
        // A non-empty errors object adds a note that some orbit data failed to update, joined to
        // any earlier warning with a separator.
        if (snapshot.optJSONObject("errors") != null && snapshot.getJSONObject("errors").length() > 0) warning += (warning.isEmpty()?"":"；") + "部分卫星星历更新失败，保留有效旧预测";
        // These fields are written on every accepted snapshot, even when the signature was
        // unchanged. The stored snapshot is what PassCalendarPlugin reads.
        prefs.edit().putLong("appliedRevision", updated).putLong("lastSync", now).putString("error", warning).putString("snapshot", snapshot.toString()).apply();
        if (background) prefs.edit().putLong("lastBackgroundSync", now).apply();
    }
}
