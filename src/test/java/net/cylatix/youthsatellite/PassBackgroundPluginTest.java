/*
 * Exercises the PassBackground plug-in against a SubscriptionService on port 443 that is started
 * fresh for each test. A request call sends the owner's snapshot (PUT), reads it (GET) or
 * refreshes it (POST), and the selected passes become local notifications with alarms. Reminders
 * are checked through the local-notifications NotificationStorage and Robolectric's alarm shadow,
 * and status through the status call. Other tests cover reapply, rejected calls and snapshots,
 * owner changes, a foreign reminder id, and notifications turned off.
 */
package net.cylatix.youthsatellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import com.capacitorjs.plugins.localnotifications.LocalNotification;
import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import subscriptions.SubscriptionService;

@RunWith(RobolectricTestRunner.class)
public class PassBackgroundPluginTest {
  /**
   * Forty-eight hex characters. The shorter "0123" is rejected, while OWNER.replace('0', 'f')
   * gives a second owner of the same form.
   */
  static final String OWNER = "0123456789abcdef0123456789abcdef0123456789abcdef";
  private MainActivity app;
  private SubscriptionService service;

  @Before
  public void setUp() throws Exception {
    app = Host.start().get();
    service = new SubscriptionService(443, System.getProperty("javax.net.ssl.trustStore"), "changeit");
  }

  @After
  public void tearDown() {
    service.close();
  }

  /** A pass of the ISS that rises hoursAhead hours from now, reminded 15 and 5 minutes before. */
  static JSONObject pass(String uid, int hoursAhead) throws Exception {
    long aos = System.currentTimeMillis() + hoursAhead * 3_600_000L;
    return new JSONObject().put("uid", uid).put("noradId", "25544").put("name", "ISS").put("aos", aos)
      .put("los", aos + 600_000).put("minutes", new JSONArray().put(15).put(5)).put("reminderEnabled", true)
      .put("cancelled", false).put("station", new JSONObject().put("name", "Home").put("latitude", 31.2).put("longitude", 121.5));
  }

  /** Three future passes, the first two selected for reminders. */
  static JSONObject config() throws Exception {
    // p3 is not in reminderEventIds, so it gets no reminders. Two selected passes times two
    // reminder minutes gives 4 reminders.
    return new JSONObject().put("events", new JSONArray().put(pass("p1", 2)).put(pass("p2", 3)).put(pass("p3", 4)))
      .put("reminderEventIds", new JSONArray().put("p1").put("p2"));
  }

  private JSONObject request(String owner, String method, JSONObject config) throws Exception {
    return Host.call(app, "PassBackground", "request", new JSONObject().put("owner", owner).put("method", method).put("config", config));
  }

  private JSONObject status() throws Exception {
    return Host.call(app, "PassBackground", "status", new JSONObject()).getJSONObject("data");
  }

  private List<LocalNotification> stored() {
    List<LocalNotification> saved = new ArrayList<>(new NotificationStorage(app).getSavedNotifications());
    saved.sort(Comparator.comparing(LocalNotification::getId));
    return saved;
  }

  private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
    return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
  }

  /** Four reminders for p1 and p2, ids 1 to 4 in time order, as local-notifications stores them. */
  private void assertFourReminders() {
    // Sorted by id. p1's reminders fall at +1:45 and +1:55, and p2's at +2:45 and +2:55, so time
    // order puts p1 at indexes 0 and 1 and p2 at 2 and 3.
    List<LocalNotification> saved = stored();
    assertEquals(4, saved.size());
    assertEquals(4, alarms().size());
    for (int i = 0; i < 4; i++) {
      LocalNotification reminder = saved.get(i);
      assertEquals(Integer.valueOf(i + 1), reminder.getId());
      assertEquals("satellite-passes", reminder.getChannelId());
      assertTrue(((JSONObject) reminder.getExtra()).optString("url").startsWith("https://localhost/?prepare=25544&aos="));
      assertTrue(((JSONObject) reminder.getExtra()).optString("url").contains("&event=" + (i < 2 ? "p1" : "p2")));
      if (i > 0) assertTrue(saved.get(i - 1).getSchedule().getAt().before(reminder.getSchedule().getAt()));
    }
  }

  @Test
  public void requestSchedulesSelectedPassesAndStatusReportsIt() throws Exception {
    // With exact alarms refused, the reminders are still scheduled, but status carries the
    // exact-alarm warning.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    JSONObject answer = request(OWNER, "PUT", config());
    assertTrue(answer.toString(), answer.getBoolean("success"));
    // events holds all three passes even though only two are selected.
    assertEquals(3, answer.getJSONObject("data").getJSONArray("events").length());
    assertFourReminders();
    JSONObject status = status();
    assertEquals(2, status.getInt("selectedCount"));
    assertEquals(4, status.getInt("reminderCount"));
    assertTrue(status.getLong("lastSync") > 0);
    assertEquals("精确提醒权限未开启，系统可能延迟提醒", status.getString("error"));

    // Nothing changed: the same reminders stay scheduled.
    List<ShadowAlarmManager.ScheduledAlarm> before = alarms();
    // GET and POST without a config leave exactly the same alarms. The service's last recorded
    // request is the refresh call.
    assertTrue(request(OWNER, "GET", null).getBoolean("success"));
    assertTrue(request(OWNER, "POST", null).getBoolean("success"));
    assertEquals("POST /satellite/subscriptions/refresh", service.requests.get(service.requests.size() - 1));
    assertEquals(before, alarms());
  }

  @Test
  public void reapplySchedulesTheStoredSnapshotAgain() throws Exception {
    // With nothing stored, reapply succeeds and schedules nothing.
    assertTrue(Host.call(app, "PassBackground", "reapply", new JSONObject()).getBoolean("success"));
    assertTrue(stored().isEmpty());

    request(OWNER, "PUT", config());
    List<ShadowAlarmManager.ScheduledAlarm> before = alarms();
    assertTrue(Host.call(app, "PassBackground", "reapply", new JSONObject()).getBoolean("success"));
    assertFourReminders();
    // Disjoint lists show that reapply replaced every alarm instead of keeping the old ones.
    assertTrue(Collections.disjoint(before, alarms()));
  }

  @Test
  public void requestRejectsBadCallsAndAnswers() throws Exception {
    // A short owner and an unknown method are rejected, and status records the rejection.
    assertEquals("订阅请求无效", Host.error(request("0123", "GET", null)));
    assertEquals("订阅请求无效", Host.error(request(OWNER, "DELETE", null)));
    assertEquals("订阅请求无效", status().getString("error"));

    assertTrue(request(OWNER, "PUT", config()).getBoolean("success"));
    // A bad pass rejects the whole snapshot, and so does a reminder a day and a minute ahead.
    JSONObject bad = config();
    bad.getJSONArray("events").getJSONObject(0).put("noradId", "ISS");
    assertEquals("订阅日程无效", Host.error(request(OWNER, "PUT", bad)));
    bad = config();
    // 1441 minutes is 24 hours and 1 minute, one more than the largest value accepted.
    bad.getJSONArray("events").getJSONObject(1).put("minutes", new JSONArray().put(1441));
    assertEquals("提醒时间无效", Host.error(request(OWNER, "PUT", bad)));
    // The reminders from the earlier good PUT survive both rejected snapshots.
    assertFourReminders();

    // A snapshot for another owner than the stored one changes nothing.
    long lastSync = status().getLong("lastSync");
    // Applied directly with a different owner. lastSync stays unchanged, which shows the snapshot
    // was ignored.
    PassSyncEngine.apply(app, new JSONObject().put("updated", 1).put("events", new JSONArray()).put("config", new JSONObject()),
      OWNER.replace('0', 'f'), false);
    assertEquals(lastSync, status().getLong("lastSync"));
    assertFourReminders();

    // A new owner clears the old owner's state; one the service doesn't know gets its 404.
    assertEquals("订阅服务 HTTP 404", Host.error(request(OWNER.replace('0', 'f'), "GET", null)));
    JSONObject status = status();
    // selectedCount and lastSync both drop to 0 for the new owner.
    assertEquals(0, status.getInt("selectedCount"));
    assertEquals(0L, status.getLong("lastSync"));
    assertEquals("订阅服务 HTTP 404", status.getString("error"));
  }

  @Test
  public void syncKeepsReminder999999AndCancelsAllWhenNotificationsAreOff() throws Exception {
    // Stored before the sync with id 999,999 and a far-future time. Sorted by id, it ends up last
    // at index 4 beside the four reminders.
    JSObject kept = new JSObject().put("id", 999_999).put("title", "Own reminder").put("body", "")
      .put("schedule", new JSObject().put("at", "2099-01-01T00:00:00.000Z"));
    List<LocalNotification> own = new ArrayList<>();
    own.add(LocalNotification.Companion.buildNotificationFromJSObject(kept));
    new NotificationStorage(app).appendNotifications(own);
    request(OWNER, "PUT", config());
    assertEquals(5, stored().size());
    assertEquals(Integer.valueOf(999_999), stored().get(4).getId());

    // With notifications off, GET still succeeds, but every stored notification is removed,
    // 999,999 included. reminderCount falls to 0 while lastSync stays set.
    shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
    assertTrue(request(OWNER, "GET", null).getBoolean("success"));
    assertTrue(stored().isEmpty());
    assertEquals("通知权限已关闭", status().getString("error"));
    assertEquals(0, status().getInt("reminderCount"));
    assertNotEquals(0L, status().getLong("lastSync"));
  }
}
