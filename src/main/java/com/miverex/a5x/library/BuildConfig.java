package com.miverex.a5x.library;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.miverex.a5x.library";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "limitedLive";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.2.1-limited";
  // Fields from product flavor: limited
  public static final String FLAVOR_compileType = "limited";
  // Fields from product flavor: live
  public static final String FLAVOR_runType = "live";
}
