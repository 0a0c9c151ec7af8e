package com.sytalin.mypoi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.sytalin.mypoi";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.13.2.3";
    public static final int VERSION_CODE = 169;
}
