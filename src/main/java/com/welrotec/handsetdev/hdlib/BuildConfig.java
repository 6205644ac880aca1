package com.welrotec.handsetdev.hdlib;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String VERSION_NAME = "1.1.0.6";
  public static final String LIBRARY_PACKAGE_NAME = "com.welrotec.handsetdev.hdlib";
  public static final String BUILD_TYPE = "debug";
  @Deprecated
  public static final String APPLICATION_ID = "com.welrotec.handsetdev.hdlib";
  public static final int VERSION_CODE = 1;
  public static final String FLAVOR = "";
}
