/*
 * Checks that the PassCalendar plug-in writes future passes into a single app calendar. Events are
 * kept in step by pass uid: updated in place, deleted when gone, or taken from a stored snapshot.
 * Each event carries a link that resolves to MainActivity. The tests also cover the permission
 * paths and calendar writes made through PassBackground when calendarEnabled is set.
 */
package net.cylatix.youthsatellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import calendar.CalendarProvider;
import subscriptions.SubscriptionService;

@RunWith(RobolectricTestRunner.class)
public class PassCalendarPluginTest {
  /**
   * Both calendar permissions. Tests that write grant them through the application shadow.
   */
  private static final String[] CALENDAR = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
  private MainActivity app;

  @Before
  public void setUp() {
    app = Host.start().get();
    // Registered under the calendar authority so that CalendarContract URIs reach
    // CalendarProvider.
    Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
  }

  private JSONObject sync(JSONObject options) throws Exception {
    return Host.call(app, "PassCalendar", "sync", options);
  }

  /** The app's calendars, as "name account type". */
  private String calendars() {
    // One ';'-terminated entry per calendar, so an exact string match also proves there is only
    // one calendar.
    StringBuilder out = new StringBuilder();
    try (Cursor c = app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{
      CalendarContract.Calendars.NAME, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE}, null, null, null)) {
      while (c.moveToNext()) out.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2)).append(';');
    }
    return out.toString();
  }

  /** The calendar's events by uid: {row id, title, description}. */
  private Map<String, String[]> events() {
    // Keyed by SYNC_DATA1, which holds the pass uid. Two rows with the same uid would collapse
    // into one entry.
    Map<String, String[]> out = new HashMap<>();
    try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events.SYNC_DATA1,
      CalendarContract.Events._ID, CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION}, null, null, null)) {
      while (c.moveToNext()) out.put(c.getString(0), new String[]{c.getString(1), c.getString(2), c.getString(3)});
    }
    return out;
  }

  @Test
  public void syncWritesFuturePassesIntoTheAppsCalendar() throws Exception {
    shadowOf(app.getApplication()).grantPermissions(CALENDAR);
    JSONObject p1 = PassBackgroundPluginTest.pass("p1", 2), p2 = PassBackgroundPluginTest.pass("p2", 3);
    // The pass 3 hours in the past is skipped, which leaves two events.
    JSONArray events = new JSONArray().put(p1).put(p2).put(PassBackgroundPluginTest.pass("past", -3));
    assertTrue(sync(new JSONObject().put("events", events)).getBoolean("success"));
    assertEquals("satellite-passes SatelliteTracker LOCAL;", calendars());
    Map<String, String[]> written = events();
    assertEquals(written.keySet().toString(), 2, written.size());
    assertEquals("ISS · 卫星过境", written.get("p1")[1]);
    // The link is cut from the description starting at its scheme, wherever it appears in the
    // text.
    String link = written.get("p2")[2].substring(written.get("p2")[2].indexOf("youthsatellite://"));
    assertTrue(link, link.startsWith("youthsatellite://prepare?prepare=25544&aos=" + p2.getLong("aos")));

    // The link opens the app.
    Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    // A BROWSABLE VIEW intent for the link resolves to MainActivity.
    ResolveInfo target = app.getPackageManager().resolveActivity(open, PackageManager.MATCH_DEFAULT_ONLY);
    assertEquals(MainActivity.class.getName(), target.activityInfo.name);

    // p1 is updated in place by its uid and p2 deleted.
    assertTrue(sync(new JSONObject().put("events", new JSONArray().put(p1.put("name", "CSS")))).getBoolean("success"));
    assertEquals("satellite-passes SatelliteTracker LOCAL;", calendars());
    Map<String, String[]> updated = events();
    assertEquals(updated.keySet().toString(), 1, updated.size());
    assertEquals(written.get("p1")[0], updated.get("p1")[0]);
    assertEquals("CSS · 卫星过境", updated.get("p1")[1]);

    // A stored snapshot wins over the call's events.
    PassSyncEngine.prefs(app).edit().putString("snapshot", new JSONObject().put("events", new JSONArray().put(p2)).toString()).commit();
    assertTrue(sync(new JSONObject().put("events", new JSONArray().put(p1))).getBoolean("success"));
    assertEquals("[p2]", events().keySet().toString());
  }

  @Test
  public void syncNeedsCalendarPermission() throws Exception {
    // Without permission and without request, the call is rejected at once.
    assertEquals("日历权限已关闭，请重新授权", Host.error(sync(new JSONObject())));

    // With request: true it asks; the user denies.
    String asked = Host.post(app, "PassCalendar", "sync", new JSONObject().put("request", true));
    ShadowActivity.PermissionsRequest request = null;
    // Host.answer with 0 ms idles the main looper once, so the permission request can reach the
    // activity while the loop polls for it.
    for (long end = System.currentTimeMillis() + 10_000; request == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
      Host.answer(asked, 0);
      request = shadowOf(app).getLastRequestedPermission();
    }
    assertEquals(CALENDAR.length, request.requestedPermissions.length);
    // The denial is delivered straight to the activity.
    app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    assertEquals("未授权日历，系统通知仍可独立使用", Host.error(Host.answer(asked, 10_000)));
  }

  @Test
  public void passSyncWritesSelectedPassesWhenTheCalendarIsOptedIn() throws Exception {
    shadowOf(app.getApplication()).grantPermissions(CALENDAR);
    try (SubscriptionService service = new SubscriptionService(443, System.getProperty("javax.net.ssl.trustStore"), "changeit")) {
      JSONObject answer = Host.call(app, "PassBackground", "request", new JSONObject().put("owner", PassBackgroundPluginTest.OWNER)
        .put("method", "PUT").put("calendarEnabled", true).put("config", PassBackgroundPluginTest.config()));
      assertTrue(answer.toString(), answer.getBoolean("success"));
    }
    // Only the selected passes p1 and p2 are written. TreeSet sorts them so the string is stable.
    assertEquals("[p1, p2]", new TreeSet<>(events().keySet()).toString());
  }
}
