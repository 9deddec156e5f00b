/*
 * Starts MainActivity under Robolectric screen qualifiers and checks what it sets up. That covers
 * the bridge WebView and its four plug-ins, the keep-screen-on flag, an orientation lock chosen by
 * screen width, the viewport and resume scripts, and WebView margins taken from the system-bar
 * insets.
 */
package net.cylatix.youthsatellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Searches every script the WebView has evaluated. Because SCRIPTS keeps them all, a width set
   * earlier still matches after a rotation.
   */
  private static boolean viewport(String width) {
    return Host.SCRIPTS.stream().anyMatch(s -> s.contains("'width=" + width + ", initial-scale=1.0"));
  }

  @Test
  @Config(qualifiers = "sw411dp-w411dp-h891dp")
  public void phoneStartsWithBridgePluginsAndPortraitViewport() {
    ActivityController<MainActivity> controller = Host.start();
    MainActivity activity = controller.get();
    assertNotNull(activity.getBridge().getWebView());
    for (String name : new String[]{"DeviceTCP", "PassCalendar", "PassBackground", "RadioSerial"}) {
      assertNotNull(name, activity.getBridge().getPlugin(name));
    }
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    // The viewport and resume scripts run on the main looper, so it is idled before they are
    // checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(viewport("411"));
    assertTrue(Host.SCRIPTS.contains("window.dispatchEvent(new Event('orbit-app-resume'))"));

    // System bars 80 high at the top and 40 at the bottom become the WebView's margins.
    View root = activity.findViewById(android.R.id.content);
    // The insets are sent to the content root, and the test reads the result from the WebView's
    // margins, not its padding.
    ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 80, 0, 40)).build());
    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) activity.getBridge().getWebView().getLayoutParams();
    assertEquals(80, margins.topMargin);
    assertEquals(40, margins.bottomMargin);

    // Turned to landscape the page is 891dp wide, capped at 700.
    RuntimeEnvironment.setQualifiers("sw411dp-w891dp-h411dp-land");
    // After the qualifiers switch to landscape, the configuration change makes the activity write
    // a new viewport with 891 capped to 700.
    controller.configurationChange(activity.getResources().getConfiguration());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(viewport("700"));
  }

  @Test
  @Config(qualifiers = "sw800dp-w800dp-h1280dp")
  public void tabletKeepsRotationAndPageViewport() {
    MainActivity activity = Host.start().get();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    shadowOf(Looper.getMainLooper()).idle();
    // A tablet gets no viewport script at all, not just a different width.
    assertFalse(Host.SCRIPTS.stream().anyMatch(s -> s.contains("initial-scale")));
  }
}
