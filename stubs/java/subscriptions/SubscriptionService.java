package subscriptions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the subscription service at https://api.tracker.example/satellite/subscriptions, a
 * server that can't be had here. It serves HTTPS with the key in a keystore made at build time and
 * keeps one subscription per bearer owner token. GET answers the stored snapshot, or 404 for an
 * owner with none. PUT, and POST to /refresh, store what the body sends: its "events" replace the
 * passes, its "errors" the ephemeris errors, and each other field is set in the config. Every answer
 * is the snapshot {updated, events, config, errors}, updated being the time of the last change.
 */
public final class SubscriptionService implements Closeable {
  private static final String PATH = "/satellite/subscriptions";
  private final Map<String, JSONObject> subscriptions = new HashMap<>();
  private final HttpsServer server;
  /** "METHOD path" of each request, in order. */
  public final List<String> requests = new CopyOnWriteArrayList<>();

  public SubscriptionService(int port, String keystore, String password) throws Exception {
    KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
    try (InputStream in = new FileInputStream(keystore)) { keys.load(in, password.toCharArray()); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext(PATH, this::handle);
    server.start();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
    requests.add(method + " " + path);
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    boolean known = path.equals(PATH) ? method.equals("GET") || method.equals("PUT")
      : path.equals(PATH + "/refresh") && method.equals("POST");
    int status = 200;
    String reply = "{}";
    try (InputStream in = exchange.getRequestBody()) {
      String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      if (auth == null || !auth.startsWith("Bearer ")) status = 401;
      else if (!known) status = 405;
      else synchronized (subscriptions) {
        JSONObject snapshot = subscriptions.get(auth.substring(7));
        if (!method.equals("GET")) snapshot = store(auth.substring(7), snapshot, new JSONObject(body.isEmpty() ? "{}" : body));
        if (snapshot == null) status = 404;
        else reply = snapshot.toString();
      }
    } catch (Exception badBody) {
      status = 400;
    }
    byte[] out = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, out.length);
    try (OutputStream o = exchange.getResponseBody()) { o.write(out); }
  }

  private JSONObject store(String owner, JSONObject snapshot, JSONObject sent) throws Exception {
    if (snapshot == null) {
      snapshot = new JSONObject().put("events", new JSONArray()).put("config", new JSONObject()).put("errors", new JSONObject());
      subscriptions.put(owner, snapshot);
    }
    for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
      String key = keys.next();
      if (key.equals("events") || key.equals("errors")) snapshot.put(key, sent.get(key));
      else snapshot.getJSONObject("config").put(key, sent.get(key));
    }
    return snapshot.put("updated", System.currentTimeMillis());
  }

  @Override public void close() { server.stop(0); }

  /** By hand: PORT KEYSTORE PASSWORD. */
  public static void main(String[] args) throws Exception {
    new SubscriptionService(Integer.parseInt(args[0]), args[1], args[2]);
  }
}
