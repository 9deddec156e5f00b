package net.cylatix.youthsatellite;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "net.cylatix.youthsatellite";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 1561;
  public static final String VERSION_NAME = "1.05.5";
  public static final boolean INTERNAL_TESTING = false;
  public static final boolean ADS_TESTING = false;
  public static final String CATALOGUE_AD_UNIT = "ca-app-pub-3940256099942544/6300978111";
  public static final boolean CONSENT_TEST_EEA = false;
  public static final String CONSENT_TEST_DEVICE = "";
}
