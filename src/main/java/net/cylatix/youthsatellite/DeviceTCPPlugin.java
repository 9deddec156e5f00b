/*
 * Gives the web layer a rotor search and raw TCP links over the phone's physical Wi-Fi.
 * discoverRotors broadcasts pings on UDP port 60059 for eight seconds and gathers the distinct
 * pong replies. connect, write and close drive sessions keyed by a caller-chosen UUID, each with a
 * socket, a one-thread send queue and a table of pending write calls. Each received chunk goes out
 * as a "data" event. release is the single teardown path, reached from timeouts, errors, peer
 * close, close() and app stop; it settles every outstanding call, emits "closed", and acts only
 * for the caller that actually removes the session, so racing teardowns run once.
 */
package net.cylatix.youthsatellite;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Discovers rotors over UDP broadcast on the local Wi-Fi and keeps up to two
 * raw TCP sessions to devices, forwarding received bytes to the web layer.
 */
@CapacitorPlugin(name = "DeviceTCP")
public class DeviceTCPPlugin extends Plugin {
  /**
   * Per-connection state; openSettled makes sure the connect call is resolved or rejected exactly
   * once, by whichever of success, timeout or failure gets there first, and tx runs writes one at
   * a time so byte order on the wire matches call order.
   */
  private static class Session {
    final Socket socket = new Socket();
    final AtomicBoolean openSettled = new AtomicBoolean();
    final Map<String, PluginCall> writes = new ConcurrentHashMap<>();
    final ExecutorService tx = Executors.newSingleThreadExecutor();
    final PluginCall opening;
    Session(PluginCall call) { opening = call; }
  }

  /**
   * Holds at most two live sessions, keyed by the UUID string from the web call; entries are
   * removed only through release.
   */
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final ExecutorService io = Executors.newCachedThreadPool();
  private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
  /**
   * Non-null only while a search runs; it doubles as the busy flag for discoverRotors and as the
   * handle that handleOnStop closes to cancel a search.
   */
  private volatile DatagramSocket discoverySocket;

  private ConnectivityManager connectivity() {
    return (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  /**
   * Accepts only networks that carry Wi-Fi, lack the VPN transport and report NOT_VPN, so a VPN
   * that also lists Wi-Fi is never used to reach the LAN.
   */
  private boolean physicalWifi(NetworkCapabilities caps) {
    return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
      && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
      && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
  }

  /**
   * True if any network, not just the default one, has the VPN transport; used only to add hints
   * to error texts.
   */
  private boolean vpnActive() {
    ConnectivityManager cm = connectivity();
    for (Network network : cm.getAllNetworks()) {
      NetworkCapabilities caps = cm.getNetworkCapabilities(network);
      if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true;
    }
    return false;
  }

  private String vpnHint() {
    return vpnActive() ? "；VPN 可能限制局域网，请允许局域网访问或将本 App 排除代理" : "";
  }

  /**
   * Picks the physical Wi-Fi network whose IPv4 subnet holds the host, so the TCP socket is bound
   * to that interface instead of the default route; when LocalWifiAddress.ipv4 gives null or no
   * subnet matches, the socket stays unbound.
   */
  private Network localWifiFor(String host) {
    byte[] target = LocalWifiAddress.ipv4(host);
    if (target == null) return null;
    ConnectivityManager cm = connectivity();
    for (Network network : cm.getAllNetworks()) {
      if (!physicalWifi(cm.getNetworkCapabilities(network))) continue;
      LinkProperties props = cm.getLinkProperties(network);
      if (props == null) continue;
      for (LinkAddress link : props.getLinkAddresses()) {
        if (link.getAddress() instanceof Inet4Address
          && LocalWifiAddress.sameSubnet(target, link.getAddress().getAddress(), link.getPrefixLength())) {
          return network;
        }
      }
    }
    return null;
  }

  @PluginMethod
  public synchronized void discoverRotors(PluginCall call) {
    // The method is synchronized, so this check and the assignment below let only one search run
    // at a time; a second caller is rejected rather than queued.
    if (discoverySocket != null) {
      call.reject("正在搜索云台");
      return;
    }
    final DatagramSocket socket;
    try {
      // Created unbound so that reuse-address, broadcast and the network binding can all be set
      // before bind.
      socket = new DatagramSocket(null);
      discoverySocket = socket;
    } catch (Exception error) {
      call.reject("无法创建 UDP 通道");
      return;
    }
    io.execute(() -> {
      try {
        // The first physical Wi-Fi network with an IPv4 address wins; its link addresses also
        // supply the broadcast targets.
        ConnectivityManager cm = connectivity();
        Network bound = null;
        LinkProperties props = null;
        for (Network network : cm.getAllNetworks()) {
          if (!physicalWifi(cm.getNetworkCapabilities(network))) continue;
          LinkProperties candidate = cm.getLinkProperties(network);
          if (candidate != null && candidate.getLinkAddresses().stream()
            .anyMatch(a -> a.getAddress() instanceof Inet4Address)) {
            bound = network; props = candidate; break;
          }
        }
        if (bound == null || props == null) throw new IOException("请先连接云台热点或同一 Wi-Fi");
        socket.setReuseAddress(true);
        socket.setBroadcast(true);
        // Binding to the Wi-Fi network keeps broadcasts off cellular or a VPN even when those
        // carry the default route; it must come before bind.
        bound.bindSocket(socket);
        socket.bind(new InetSocketAddress(60059));
        // A short timeout keeps receive from blocking for long, so the loop can resend pings on
        // schedule and notice the deadline or a close.
        socket.setSoTimeout(250);
        Set<InetAddress> targets = new HashSet<>();
        targets.add(InetAddress.getByName("255.255.255.255"));
        // Add the directed broadcast address of every IPv4 subnet on the link.
        for (LinkAddress link : props.getLinkAddresses()) {
          if (!(link.getAddress() instanceof Inet4Address)) continue;
          byte[] address = link.getAddress().getAddress();
          int prefix = link.getPrefixLength();
          // /31 and /32 links have no broadcast address, so only the limited broadcast is used for
          // them.
          if (prefix >= 31) continue;
          for (int bit = prefix; bit < 32; bit++) address[bit / 8] |= 1 << (7 - bit % 8);
          targets.add(InetAddress.getByAddress(address));
        }
        JSArray replies = new JSArray();
        Set<String> seen = new HashSet<>();
        // Pings go out at about 0, 2, 4 and 6 s within the 8 s window, so a device that misses one
        // round can still answer a later one.
        long deadline = SystemClock.elapsedRealtime() + 8000L;
        long nextSend = 0L;
        byte[] ping = "cmd=ping\n".getBytes(StandardCharsets.US_ASCII);
        while (!socket.isClosed() && SystemClock.elapsedRealtime() < deadline) {
          long now = SystemClock.elapsedRealtime();
          if (now >= nextSend) {
            for (InetAddress target : targets) socket.send(new DatagramPacket(ping, ping.length, target, 60059));
            nextSend = now + 2000L;
          }
          try {
            // One byte larger than the accepted size, so a reply longer than 2048 bytes is
            // detected by its length and dropped instead of being kept cut short.
            byte[] buffer = new byte[2049];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            if (packet.getLength() > 2048) continue;
            String payload = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII).trim();
            // Identical payload text from repeated pings, or from different sources, counts once,
            // and at most 16 distinct replies are collected.
            if (payload.startsWith("cmd=pong") && seen.size() < 16 && seen.add(payload)) {
              JSObject reply = new JSObject();
              reply.put("source", packet.getAddress().getHostAddress());
              reply.put("payload", payload);
              replies.put(reply);
            }
          } catch (SocketTimeoutException ignored) {
          } catch (IOException error) {
            // A close from handleOnStop ends a blocked receive. The loop then stops and the check
            // below reports the search as cancelled.
            if (!socket.isClosed()) throw error;
          }
        }
        if (socket.isClosed()) {
          throw new IOException("搜索已取消");
        }
        // An empty result while a VPN is up becomes an error, so the user gets the VPN advice
        // instead of an empty list.
        if (replies.length() == 0 && vpnActive()) {
          throw new IOException("未发现云台，请确认同一 Wi-Fi，并允许 VPN 的局域网访问或排除本 App");
        }
        JSObject out = new JSObject();
        out.put("replies", replies);
        call.resolve(out);
      } catch (Exception error) {
        // The generic VPN hint is appended only when the message does not already mention VPN, so
        // the advice never appears twice.
        call.reject("云台发现失败：" + error.getMessage()
          + (error.getMessage() != null && error.getMessage().contains("VPN") ? "" : vpnHint()));
      } finally {
        socket.close();
        // Clears the busy flag only if it still refers to this socket; the lock pairs with the
        // check in discoverRotors.
        synchronized (this) { if (discoverySocket == socket) discoverySocket = null; }
      }
    });
  }

  @PluginMethod
  public synchronized void connect(PluginCall call) {
    // A missing or malformed session id makes UUID.fromString throw, so null is rejected together
    // with non-UUID ids.
    String id = call.getString("session");
    String host = call.getString("host");
    Integer port = call.getInt("port");
    try { UUID.fromString(id); } catch (Exception e) { call.reject("无效会话"); return; }
    // The host must be 1 to 253 characters with no whitespace, slash, backslash, ?, # or @, and
    // the port must be 1 to 65535.
    if (host == null || host.isEmpty() || host.length() > 253 || host.matches(".*[\\s/\\\\?#@].*")
      || port == null || port < 1 || port > 65535) {
      call.reject("无效 TCP 地址"); return;
    }
    // Runs under the plugin lock, so two concurrent connects cannot both pass the two-session
    // limit; an id already in use is rejected too.
    if (sessions.size() >= 2 || sessions.containsKey(id)) {
      call.reject("已达到两路连接上限"); return;
    }
    Session session = new Session(call);
    sessions.put(id, session);

    // Bounds the whole open, including network lookup; release closes the socket, which makes the
    // blocked connect throw, and the catch below then finds the session already removed.
    ScheduledFuture<?> timeout = timers.schedule(() -> {
      release(id, session, "TCP 连接超时");
    }, 15, TimeUnit.SECONDS);
    io.execute(() -> {
      try {
        Network network = localWifiFor(host);
        if (network != null) network.bindSocket(session.socket);
        session.socket.connect(new InetSocketAddress(host, port), 15000);
        session.socket.setTcpNoDelay(true);
        // A close() or app stop during connect removes the session; without this check the caller
        // would be handed a dead session.
        if (sessions.get(id) != session) throw new IOException("会话已取消");
        timeout.cancel(false);
        // Loses to the timeout if that already rejected the call, so the call is never settled
        // twice.
        if (session.openSettled.compareAndSet(false, true)) call.resolve();

        byte[] buffer = new byte[16384];
        InputStream input = session.socket.getInputStream();
        int read;
        // Stops once the session has been removed or replaced, or when the peer ends the stream,
        // which release reports as a peer close.
        while (sessions.get(id) == session && (read = input.read(buffer)) != -1) {
          JSArray values = new JSArray();
          // Masking turns signed Java bytes into 0 to 255, e.g. byte -1 is sent as 255.
          for (int i = 0; i < read; i++) values.put(buffer[i] & 0xff);
          JSObject event = new JSObject(); event.put("session", id); event.put("bytes", values);
          notifyListeners("data", event);
        }
        release(id, session, "TCP 对端已关闭");
      } catch (Exception e) {
        // Also reached after release has already run; it then does nothing because the session is
        // gone from the map.
        release(id, session, "TCP 连接结束：" + e.getMessage() + vpnHint());
      } finally {
        timeout.cancel(false);
      }
    });
  }

  @PluginMethod
  public void write(PluginCall call) {
    String id = call.getString("session");
    Session session = id == null ? null : sessions.get(id);
    JSArray values = call.getArray("bytes");
    if (session == null || !session.socket.isConnected() || values == null || values.length() == 0 || values.length() > 65536) {
      call.reject("TCP 会话未就绪或数据无效"); return;
    }
    byte[] bytes = new byte[values.length()];
    try {
      for (int i = 0; i < bytes.length; i++) {
        double value = values.getDouble(i);
        // Rejects NaN, infinities, fractions and out-of-range values such as 1.5 or 256; 200
        // passes and the cast stores it as byte -56, the same bits 0xC8.
        if (!Double.isFinite(value) || value != Math.floor(value) || value < 0 || value > 255)
          throw new IOException();
        bytes[i] = (byte) value;
      }
    } catch (Exception e) { call.reject("无效字节"); return; }
    String token = UUID.randomUUID().toString();
    // Locking the session makes the eight-write limit and the still-open check atomic with the put
    // for writers racing each other.
    synchronized (session) {
      if (session.writes.size() >= 8 || sessions.get(id) != session) { call.reject("发送队列已满或会话结束"); return; }
      session.writes.put(token, call);
    }
    // A write still pending after five seconds ends the whole session, which rejects this and
    // every other pending write.
    ScheduledFuture<?> timeout = timers.schedule(() -> {
      if (session.writes.containsKey(token)) release(id, session, "TCP 写入超时");
    }, 5, TimeUnit.SECONDS);
    try {
      session.tx.execute(() -> {
        try {
          session.socket.getOutputStream().write(bytes);
          // Removal decides who settles the call: if release already removed the token, it
          // rejected the call there and it is not resolved here.
          PluginCall done = session.writes.remove(token); if (done != null) done.resolve();
        } catch (Exception e) { release(id, session, "TCP 写入失败：" + e.getMessage()); }
        finally { timeout.cancel(false); }
      });
    } catch (RejectedExecutionException e) {
      // The send executor refuses work once release has shut it down; the token is then taken back
      // and the call rejected here unless release already did so.
      timeout.cancel(false); PluginCall pending = session.writes.remove(token); if (pending != null) pending.reject("会话已关闭");
    }
  }

  @PluginMethod
  public void close(PluginCall call) {
    String id = call.getString("session");
    Session session = id == null ? null : sessions.get(id);
    // Resolves even for an unknown or already closed session, so closing twice is harmless for the
    // caller.
    if (session != null) release(id, session, "主动断开");
    call.resolve();
  }

  private void release(String id, Session session, String reason) {
    // The two-argument remove succeeds only while this session is still mapped, so teardown runs
    // once and cannot remove a newer session that reused the id.
    if (!sessions.remove(id, session)) return;
    try { session.socket.close(); } catch (IOException ignored) {}
    // shutdownNow drops queued writes; their calls are rejected by the loop below.
    session.tx.shutdownNow();
    if (session.openSettled.compareAndSet(false, true)) session.opening.reject(reason);
    // Iterates a copy of the keys and removes each one, so a send thread resolving concurrently
    // and this loop never both settle the same call.
    for (String key : new ArrayList<>(session.writes.keySet())) {
      PluginCall pending = session.writes.remove(key);
      if (pending != null) pending.reject(reason);
    }
    JSObject event = new JSObject(); event.put("session", id); event.put("reason", reason);
    notifyListeners("closed", event);
  }

  /**
   * Closing the discovery socket ends its blocked receive, so that search rejects as cancelled;
   * every open session is then released.
   */
  @Override protected void handleOnStop() {
    DatagramSocket socket = discoverySocket;
    if (socket != null) socket.close();
    for (Map.Entry<String, Session> entry : sessions.entrySet()) {
      release(entry.getKey(), entry.getValue(), "应用进入后台，设备停止状态未知");
    }
  }

  /**
   * Runs the same teardown, then stops both executors.
   */
  @Override protected void handleOnDestroy() { handleOnStop(); io.shutdownNow(); timers.shutdownNow(); }
}
