package net.cylatix.youthsatellite;

/**
 * IPv4 arithmetic that DeviceTCPPlugin uses to keep a socket on the Wi-Fi subnet of its host.
 */
final class LocalWifiAddress {
  private LocalWifiAddress() {}

  /**
   * Returns the four bytes of a dotted IPv4 literal, for example 192.168.4.1. Anything else, a
   * host name included, gives null: no name lookup is made.
   */
  static byte[] ipv4(String host) {
    String[] parts = host.split("\\.", -1);
    if (parts.length != 4) return null;
    byte[] address = new byte[4];
    for (int i = 0; i < 4; i++) {
      if (!parts[i].matches("[0-9]{1,3}")) return null;
      int value = Integer.parseInt(parts[i]);
      if (value > 255) return null;
      address[i] = (byte) value;
    }
    return address;
  }

  /** True when the first prefixLength bits of both addresses agree. */
  static boolean sameSubnet(byte[] target, byte[] address, int prefixLength) {
    for (int bit = 0; bit < prefixLength; bit++) {
      int mask = 1 << (7 - bit % 8);
      if ((target[bit / 8] & mask) != (address[bit / 8] & mask)) return false;
    }
    return true;
  }
}
