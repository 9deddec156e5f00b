package net.cylatix.youthsatellite;

import com.getcapacitor.BridgeActivity;

final class DistributionPlugins {
  /**
   * Called from MainActivity before super.onCreate, while plugins can still be registered.
   */
  static void register(BridgeActivity activity) {
    // This flavor registers no extra plugins.
  }
}
