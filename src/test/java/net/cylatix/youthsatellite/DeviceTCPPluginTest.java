/*
 * Drives the DeviceTCP plug-in through Host the way the web layer would. Network state comes from
 * a Robolectric ConnectivityManager that wifi() sets up, and Rotor peers answer on loopback. The
 * tests cover discovery (its timing, one search at a time, and the need for Wi-Fi), sessions that
 * carry bytes both ways and close with a reason, input checks on connect and write, teardown when
 * the activity goes to the background, and whether a socket is bound to the Wi-Fi network, decided
 * by subnet. Every test calls wifi() first, because discovery and socket binding read the network
 * it installs.
 */
package net.cylatix.youthsatellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetwork;

import rotor.Rotor;

@RunWith(RobolectricTestRunner.class)
public class DeviceTCPPluginTest {
  /**
   * Kept so that goingToTheBackgroundEndsSessionsAndDiscovery can pause and stop the activity.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity app;
  private Rotor rotor;

  @Before
  public void setUp() throws Exception {
    // Host.start clears the script record, so answers() sees only scripts from this test.
    controller = Host.start();
    app = controller.get();
    rotor = new Rotor("A");
  }

  @After
  public void tearDown() throws Exception {
    rotor.close();
  }

  /** The phone's settings: one Wi-Fi network (not a VPN) with this link address, or none at all. */
  private Network wifi(String address, int prefix) throws Exception {
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Clearing first makes each call replace the whole network list, so every case in the subnet
    // test starts from a single fresh network.
    shadowOf(cm).clearAllNetworks();
    // A null address leaves no networks at all, which discoverRotorsNeedsWifi depends on.
    if (address == null) return null;
    Network network = ShadowNetwork.newInstance(7);
    shadowOf(cm).addNetwork(network, cm.getActiveNetworkInfo());
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
    shadowOf(cm).setNetworkCapabilities(network, caps);
    LinkProperties link = new LinkProperties();
    link.addLinkAddress(new LinkAddress(InetAddress.getByName(address), prefix));
    shadowOf(cm).setLinkProperties(network, link);
    return network;
  }

  private JSONObject call(String method, JSONObject options) throws Exception {
    // Waits up to 20 s for the answer and fails the test if none comes.
    return Host.call(app, "DeviceTCP", method, options);
  }

  private String listen(String event) throws Exception {
    // Posted rather than called, because a listener's callback id gets one answer per later event.
    // Its id is passed to Host.answers.
    return Host.post(app, "DeviceTCP", "addListener", new JSONObject().put("eventName", event));
  }

  private JSONObject connect(String session, String host, int port) throws Exception {
    return call("connect", new JSONObject().put("session", session).put("host", host).put("port", port));
  }

  @Test
  public void discoverRotorsAnswersEachRotorOnceAndOneSearchAtATime() throws Exception {
    wifi("127.0.0.1", 8);
    try (Rotor second = new Rotor("B")) {
      // Posted, not called, because the answer only comes after the search window. A second
      // discoverRotors while this one runs is rejected at once with the busy message.
      String search = Host.post(app, "DeviceTCP", "discoverRotors", new JSONObject());
      assertEquals("正在搜索云台", Host.error(call("discoverRotors", new JSONObject())));
      long end = System.currentTimeMillis() + 10_000;
      while ((rotor.pongs.get() == 0 || second.pongs.get() == 0) && System.currentTimeMillis() < end) Thread.sleep(20);
      Thread.sleep(300);
      // The search listens for 8 s of the phone's clock.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
      JSONObject answer = Host.answer(search, 10_000);
      assertTrue(answer.toString(), answer.getBoolean("success"));
      JSONArray replies = answer.getJSONObject("data").getJSONArray("replies");
      assertEquals(replies.toString(), 2, replies.length());
      String payloads = "";
      for (int i = 0; i < 2; i++) {
        assertEquals("127.0.0.1", replies.getJSONObject(i).getString("source"));
        payloads += replies.getJSONObject(i).getString("payload") + ";";
      }
      assertTrue(payloads, payloads.contains("cmd=pong name=A port=" + rotor.port()));
      assertTrue(payloads, payloads.contains("cmd=pong name=B port=" + second.port()));
    }
  }

  @Test
  public void discoverRotorsNeedsWifi() throws Exception {
    wifi(null, 0);
    // With no networks the call is rejected at once instead of starting a search.
    assertEquals("云台发现失败：请先连接云台热点或同一 Wi-Fi", Host.error(call("discoverRotors", new JSONObject())));
  }

  @Test
  public void sessionCarriesBytesBothWaysUntilClosed() throws Exception {
    Network network = wifi("127.0.0.1", 8);
    String data = listen("data"), closed = listen("closed");
    String session = UUID.randomUUID().toString();
    assertTrue(connect(session, "127.0.0.1", rotor.port()).getBoolean("success"));
    // The host shares the Wi-Fi subnet, so the socket is kept on that network.
    assertEquals(1, shadowOf(network).boundSocketCount());

    // The values 0, 1, 127, 128 and 255 cover both ends of the unsigned range and the 127/128 edge
    // where a signed byte changes sign. The data event reporting the same list shows that bytes go
    // out and come back as 0 to 255.
    JSONArray bytes = new JSONArray().put(0).put(1).put(127).put(128).put(255);
    assertTrue(call("write", new JSONObject().put("session", session).put("bytes", bytes)).getBoolean("success"));
    // A count of 1 waits for the first event on the data listener.
    JSONObject event = Host.answers(data, 1, 10_000).get(0).getJSONObject("data");
    assertEquals(session, event.getString("session"));
    assertEquals(bytes.toString(), event.getJSONArray("bytes").toString());

    // close answers success and then fires closed, carrying the session and the reason given for a
    // close made by the app.
    assertTrue(call("close", new JSONObject().put("session", session)).getBoolean("success"));
    event = Host.answers(closed, 1, 10_000).get(0).getJSONObject("data");
    assertEquals(session, event.getString("session"));
    assertEquals("主动断开", event.getString("reason"));
  }

  @Test
  public void connectAndWriteRejectBadInput() throws Exception {
    wifi("127.0.0.1", 8);
    int port = rotor.port();
    String first = UUID.randomUUID().toString();
    // Rejected calls open no session: a session id that is not a UUID, a host with a "/24" suffix,
    // and port 0 all fail before the first success.
    assertEquals("无效会话", Host.error(connect("rotor-1", "127.0.0.1", port)));
    assertEquals("无效 TCP 地址", Host.error(connect(first, "127.0.0.1/24", port)));
    assertEquals("无效 TCP 地址", Host.error(connect(first, "127.0.0.1", 0)));
    assertTrue(connect(first, "127.0.0.1", port).getBoolean("success"));
    // After 187 one session is open. Reusing its id hits the two-session limit, not a duplicate
    // check. 189 opens a second session, so the third id at 190 is refused.
    assertEquals("已达到两路连接上限", Host.error(connect(first, "127.0.0.1", port)));
    assertTrue(connect(UUID.randomUUID().toString(), "127.0.0.1", port).getBoolean("success"));
    assertEquals("已达到两路连接上限", Host.error(connect(UUID.randomUUID().toString(), "127.0.0.1", port)));

    // Each element must be an integer from 0 to 255, so 1.5 and 256 fail even on an open session.
    // A session that was never opened gets the not-ready message instead.
    assertEquals("无效字节", Host.error(call("write", new JSONObject().put("session", first).put("bytes", new JSONArray().put(1.5)))));
    assertEquals("无效字节", Host.error(call("write", new JSONObject().put("session", first).put("bytes", new JSONArray().put(256)))));
    assertEquals("TCP 会话未就绪或数据无效",
      Host.error(call("write", new JSONObject().put("session", UUID.randomUUID().toString()).put("bytes", new JSONArray().put(1)))));
  }

  @Test
  public void goingToTheBackgroundEndsSessionsAndDiscovery() throws Exception {
    wifi("127.0.0.1", 8);
    String closed = listen("closed");
    String session = UUID.randomUUID().toString();
    assertTrue(connect(session, "127.0.0.1", rotor.port()).getBoolean("success"));
    String search = Host.post(app, "DeviceTCP", "discoverRotors", new JSONObject());
    long end = System.currentTimeMillis() + 10_000;
    while (rotor.pongs.get() == 0 && System.currentTimeMillis() < end) Thread.sleep(20);

    // Stopping the activity ends both the open session, which gets a closed event with the
    // background reason, and the pending search, which is rejected as cancelled.
    controller.pause().stop();
    JSONObject event = Host.answers(closed, 1, 10_000).get(0).getJSONObject("data");
    assertEquals(session, event.getString("session"));
    assertEquals("应用进入后台，设备停止状态未知", event.getString("reason"));
    assertEquals("云台发现失败：搜索已取消", Host.error(Host.answer(search, 10_000)));
  }

  @Test
  public void connectKeepsTheSocketOnWifiOnlyForHostsInItsSubnet() throws Exception {
    // {link address, prefix, host, bound to Wi-Fi}: 127.0.1.5/23 holds 127.0.0.0 to 127.0.1.255.
    Object[][] cases = {{"127.0.1.5", 23, "127.0.0.1", 1}, {"10.1.2.3", 23, "127.0.0.1", 0}, {"10.1.2.3", 23, "localhost", 0}};
    // Each session is closed before counting so that three cases never exceed the two-session
    // limit. wifi() replaces the network every round, so boundSocketCount sees only that case's
    // socket.
    for (Object[] c : cases) {
      Network network = wifi((String) c[0], (Integer) c[1]);
      String session = UUID.randomUUID().toString();
      assertTrue(connect(session, (String) c[2], rotor.port()).getBoolean("success"));
      call("close", new JSONObject().put("session", session));
      assertEquals(c[0] + " " + c[2], c[3], shadowOf(network).boundSocketCount());
    }
  }
}
