package it.brirelor.viewerplus.zedit;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.brirelor.viewerplus.zedit";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "playstore";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "1.6";
}
