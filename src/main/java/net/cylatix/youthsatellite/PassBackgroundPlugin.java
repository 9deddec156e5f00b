/*
 * Exposes pass syncing to the web app. request validates the owner and method, resets stored state
 * when the owner changes, cancels the background worker and returns the result of
 * PassSyncEngine.fetchAndApply; reapply applies the last stored snapshot again, and status reads
 * stored counters. The preference work in request and reapply runs on the bridge's executor under
 * the PassSyncEngine class lock, so the two never overlap.
 */
package net.cylatix.youthsatellite;

import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Runs pass subscription syncs on request from the web layer and cancels the
 * background sync worker.
 */
@CapacitorPlugin(name = "PassBackground")
public class PassBackgroundPlugin extends Plugin {
  @PluginMethod
  public void request(PluginCall call) {
    getBridge().execute(() -> {
      try {
        String owner = call.getString("owner", "");
        String method = call.getString("method", "GET");
        // owner must be exactly 48 lowercase hex characters and method one of GET, PUT or POST.
        if (!owner.matches("[a-f0-9]{48}") || !Arrays.asList("GET", "PUT", "POST").contains(method)) {
          throw new Exception("订阅请求无效");
        }
        synchronized (PassSyncEngine.class) {
          SharedPreferences prefs = PassSyncEngine.prefs(getContext());
          if (!owner.equals(prefs.getString("owner", ""))) {
            // A new owner wipes every stored key before the id is stored, so another owner's data
            // is not reused.
            prefs.edit().clear().putString("owner", owner).apply();
          }
          // Only ever sets the flag; false leaves a stored true unchanged.
          if (call.getBoolean("calendarEnabled", false)) {
            prefs.edit().putBoolean("calendar", true).apply();
          }
          PassSyncWorker.cancel(getContext());
          call.resolve(JSObject.fromJSONObject(PassSyncEngine.fetchAndApply(
            getContext(), owner, method, call.getObject("config"), false)));
        }
      } catch (Exception error) {
        // Stores the last error message for status to report.
        PassSyncEngine.prefs(getContext()).edit().putString("error", error.getMessage()).apply();
        call.reject(error.getMessage(), error);
      }
    });
  }

  @PluginMethod
  public void reapply(PluginCall call) {
    getBridge().execute(() -> {
      try {
        synchronized (PassSyncEngine.class) {
          SharedPreferences prefs = PassSyncEngine.prefs(getContext());
          String snapshot = prefs.getString("snapshot", "");
          if (!snapshot.isEmpty()) {
            // Removes the stored signature before applying; an empty snapshot skips the apply and
            // still resolves.
            prefs.edit().remove("signature").apply();
            PassSyncEngine.apply(getContext(), new JSONObject(snapshot),
              prefs.getString("owner", ""), false);
          }
          call.resolve();
        }
      } catch (Exception error) {
        call.reject(error.getMessage(), error);
      }
    });
  }

  @PluginMethod
  public void status(PluginCall call) {
    // Reads without the class lock; enabled is always false and missing values default to 0 or
    // empty.
    SharedPreferences prefs = PassSyncEngine.prefs(getContext());
    JSObject result = new JSObject();
    result.put("enabled", false);
    result.put("lastSync", prefs.getLong("lastSync", 0));
    result.put("lastBackgroundSync", prefs.getLong("lastBackgroundSync", 0));
    result.put("lastBackgroundAttempt", prefs.getLong("lastBackgroundAttempt", 0));
    result.put("selectedCount", prefs.getInt("eventCount", 0));
    result.put("reminderCount", prefs.getInt("reminderCount", 0));
    result.put("error", prefs.getString("error", ""));
    call.resolve(result);
  }
}
