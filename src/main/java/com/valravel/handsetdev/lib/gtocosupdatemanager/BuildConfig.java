package com.valravel.handsetdev.lib.gtocosupdatemanager;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    @Deprecated
    public static final String APPLICATION_ID = "com.valravel.handsetdev.lib.gtocosupdatemanager";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.5.0";
    public static final String COS_UPDATE_MANAGER_API_VERSION = "1.0";
    public static final boolean COS_UPDATE_MANAGER_USING_EXTRA_PARAM = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.valravel.handsetdev.lib.gtocosupdatemanager";
}
