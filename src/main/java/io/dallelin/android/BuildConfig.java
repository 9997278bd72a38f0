package io.dallelin.android;

import java.util.Date;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.dallelin.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 469;
  public static final String VERSION_NAME = "4.19";
  public static final Date BUILD_TIME = new Date(1795756388485L);
}
