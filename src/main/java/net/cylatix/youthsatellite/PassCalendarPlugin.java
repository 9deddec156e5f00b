/*
 * Exposes a sync call that copies pass events into the device calendar. When calendar permission
 * is missing, it rejects the call or, if the caller passes request=true, asks for permission
 * first. Once permission is held, writing runs on a background executor under the PassSyncEngine
 * class lock and prefers the last stored snapshot over events sent with the call.
 */
package net.cylatix.youthsatellite;

import com.getcapacitor.JSArray;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "PassCalendar", permissions = @Permission(
        alias = "calendar",
        strings = {"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"}
))
public class PassCalendarPlugin extends Plugin {
    @PluginMethod
    public void sync(PluginCall call) {
        // Both permissions under the calendar alias must be granted. Otherwise the call is
        // rejected, unless request is true, in which case the same call is resumed in
        // calendarResult after the prompt.
        if (getPermissionState("calendar") != PermissionState.GRANTED) {
            if (call.getBoolean("request", false)) {
                requestPermissionForAlias("calendar", call, "calendarResult");
            } else call.reject("日历权限已关闭，请重新授权");
            return;
        }
        write(call);
    }

    @PermissionCallback
    private void calendarResult(PluginCall call) {
        if (getPermissionState("calendar") == PermissionState.GRANTED) write(call);
        else call.reject("未授权日历，系统通知仍可独立使用");
    }

    private void write(PluginCall call) {
        getBridge().execute(() -> {
            try {
                // Locking on PassSyncEngine.class is the same lock held by its static synchronized
                // methods, so this waits for any running fetchAndApply or apply to finish before
                // reading the snapshot.
                synchronized (PassSyncEngine.class) {
                    String raw = PassSyncEngine.prefs(getContext()).getString("snapshot", "");
                    // An empty stored snapshot means no sync has been applied yet, so the events
                    // passed in the call are used, or an empty list when there are none.
                    JSONArray events = raw.isEmpty() ? call.getArray("events", new JSArray())
                            : new JSONObject(raw).getJSONArray("events");
                    PassCalendarStore.sync(getContext(), events);
                    // This flag makes later PassSyncEngine.apply runs keep the calendar in step,
                    // as long as both permissions are still held.
                    PassSyncEngine.prefs(getContext()).edit()
                            .putBoolean("calendar", true).apply();
                }
                call.resolve();
            } catch (Exception e) {
                call.reject("日历同步失败：" + e.getMessage(), e);
            }
        });
    }
}
