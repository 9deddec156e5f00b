package net.cylatix.youthsatellite;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity under the name the web layer uses. It exposes no methods.
 */
@CapacitorPlugin(name = "RadioSerial")
public class RadioSerialPlugin extends Plugin {}
