package com.ixvirio.curator;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ixvirio.easywifi.mpcs";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "mpcs";
    public static final int VERSION_CODE = 60000057;
    public static final String VERSION_NAME = "6.0";
}
