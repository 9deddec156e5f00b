package net.cylatix.youthsatellite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part that Robolectric leaves out, and calls as the web layer makes them: JSON messages
 * to Capacitor's "androidBridge" interface, answers read from the scripts the WebView evaluates.
 */
final class Host {
  static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();
  private static final AtomicInteger CALLBACKS = new AtomicInteger();

  /** Records every script, where ShadowWebView keeps only the last. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      super.evaluateJavascript(script, callback);
      SCRIPTS.add(script);
    }
  }

  /** Robolectric has no WebView provider, whose ServiceWorkerController the Bridge sets up. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** Starts MainActivity as a phone does: androidx.startup's provider first, then the activity. */
  static ActivityController<MainActivity> start() {
    SCRIPTS.clear();
    Robolectric.setupContentProvider(InitializationProvider.class, "net.cylatix.youthsatellite.androidx-startup");
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "140.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Posts a call as the web layer does and returns its callback id. */
  static String post(MainActivity activity, String plugin, String method, JSONObject options) throws Exception {
    String callbackId = String.valueOf(CALLBACKS.incrementAndGet());
    MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView())
      .getJavascriptInterface("androidBridge");
    assertNotNull(bridge);
    bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId)
      .put("pluginId", plugin).put("methodName", method).put("options", options).toString());
    return callbackId;
  }

  /** Runs the main looper until the answer to callbackId arrives (within ms), or returns null. */
  static JSONObject answer(String callbackId, long ms) throws Exception {
    List<JSONObject> answers = answers(callbackId, 1, ms);
    return answers.isEmpty() ? null : answers.get(0);
  }

  /** The first count answers to callbackId (a listener gets one per event) that arrive within ms. */
  static List<JSONObject> answers(String callbackId, int count, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    List<JSONObject> found = new ArrayList<>();
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      found.clear();
      for (String script : SCRIPTS) {
        if (!script.startsWith("window.Capacitor.fromNative(")) continue;
        JSONObject answer = new JSONObject(script.substring(28, script.length() - 1));
        if (callbackId.equals(answer.getString("callbackId"))) found.add(answer);
      }
      if (found.size() >= count || System.currentTimeMillis() > end) return found;
      Thread.sleep(20);
    }
  }

  /** The message of a rejected call. */
  static String error(JSONObject answer) throws Exception {
    assertFalse(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  /** Calls a plug-in method and waits for its answer. */
  static JSONObject call(MainActivity activity, String plugin, String method, JSONObject options) throws Exception {
    JSONObject answer = answer(post(activity, plugin, method, options), 20_000);
    assertNotNull(plugin + "." + method + " gave no answer", answer);
    return answer;
  }
}
