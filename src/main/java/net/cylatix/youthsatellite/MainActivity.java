/*
 * Hosts the Capacitor web app: it registers the native plugins before the bridge is built, locks
 * phones to portrait and keeps the screen on. Edge-to-edge drawing is enabled, and a window-insets
 * listener turns system bar and cutout insets into WebView margins. applyPhoneViewport rewrites
 * the page's viewport meta on creation and on each configuration change, and each resume is
 * announced to the page through an 'orbit-app-resume' window event.
 */
package net.cylatix.youthsatellite;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Devices whose smallest width is under 600dp are treated as phones; larger screens keep free
    // rotation.
    if (getResources().getConfiguration().smallestScreenWidthDp < 600) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Register before Capacitor creates the Bridge.
    DistributionPlugins.register(this);
    registerPlugin(RadioSerialPlugin.class);
    registerPlugin(DeviceTCPPlugin.class);
    registerPlugin(PassCalendarPlugin.class);
    registerPlugin(PassBackgroundPlugin.class);
    super.onCreate(savedInstanceState);
    // Called on every activity creation, after the bridge is up.
    PassSyncWorker.cancel(this);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Safe area: web uses real system/display-cutout insets on every edge.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    // Passing false asks for light bar icons, suited to a dark page behind the bars.
    insetsController.setAppearanceLightStatusBars(false);
    insetsController.setAppearanceLightNavigationBars(false);

    View root = findViewById(android.R.id.content);
    WebView webview = getBridge().getWebView();
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
      // Combines bars and cutout so a notch counts even where no bar is drawn.
      Insets safe = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      // The content view can already be inset from the window; apply only
      // the missing delta.
      int[] rootLocation = new int[2];
      view.getLocationInWindow(rootLocation);
      View decor = getWindow().getDecorView();
      // How far the content view already sits from each window edge; e.g. right is the decor width
      // minus the view's right edge.
      int left = Math.max(0, rootLocation[0]);
      int top = Math.max(0, rootLocation[1]);
      int right = Math.max(0, decor.getWidth() - rootLocation[0] - view.getWidth());
      int bottom = Math.max(0, decor.getHeight() - rootLocation[1] - view.getHeight());
      // Example: a 24px status bar with the content view at top 0 gives a 24px top margin, while a
      // view already placed at 24 gives 0.
      left = Math.max(0, safe.left - left);
      top = Math.max(0, safe.top - top);
      right = Math.max(0, safe.right - right);
      bottom = Math.max(0, safe.bottom - bottom);
      // Give the WebView a real layout margin.
      ViewGroup.LayoutParams params = webview.getLayoutParams();
      if (params instanceof ViewGroup.MarginLayoutParams) {
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
        // Only changed margins call setLayoutParams, which requests a new layout; setting them on
        // every inset pass would relayout each time.
        if (margins.leftMargin != left
          || margins.topMargin != top
          || margins.rightMargin != right
          || margins.bottomMargin != bottom) {
          margins.setMargins(left, top, right, bottom);
          webview.setLayoutParams(margins);
        }
      }
      // Returned unconsumed so the WebView and other children still receive the insets.
      return insets;
    });
    // Triggers a first pass now instead of waiting for the next system inset change.
    ViewCompat.requestApplyInsets(root);
    applyPhoneViewport();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (getBridge() != null && getBridge().getWebView() != null) {
      WebView wv = getBridge().getWebView();
      // Posted to the WebView so the script runs on its thread after resume has finished.
      wv.post(() -> wv.evaluateJavascript("window.dispatchEvent(new Event('orbit-app-resume'))", null));
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    applyPhoneViewport();
  }

  /**
   * On small phones, sets the page's CSS viewport width to the screen width
   * (capped at 700dp).
   */
  private void applyPhoneViewport() {
    Configuration configuration = getResources().getConfiguration();
    if (configuration.smallestScreenWidthDp >= 600 || getBridge() == null) return;

    WebView webview = getBridge().getWebView();
    if (webview == null) return;
    // E.g. a phone in landscape reporting 850dp gets width=700, while 411dp in portrait stays 411.
    int width = Math.min(configuration.screenWidthDp, 700);
    // Creates the meta tag when the page has none, and returns early while the document does not
    // exist yet.
    String script = "(() => {if(!document.documentElement)return;let viewport=document.querySelector('meta[name=\"viewport\"]');"
      + "if(!viewport){viewport=document.createElement('meta');viewport.name='viewport';"
      + "(document.head||document.documentElement).appendChild(viewport);}"
      + "viewport.setAttribute('content','width=" + width + ", initial-scale=1.0, viewport-fit=cover');})();";
    webview.post(() -> webview.evaluateJavascript(script, null));
    // Re-run at 500 and 1500 ms so a page that loads or replaces its head after the first run
    // still ends up with this width.
    webview.postDelayed(() -> webview.evaluateJavascript(script, null), 500);
    webview.postDelayed(() -> webview.evaluateJavascript(script, null), 1500);
  }

}
