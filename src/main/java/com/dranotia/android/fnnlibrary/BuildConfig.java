package com.dranotia.android.fnnlibrary;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.dranotia.android.fnnlibrary";
    public static final String BUILD_TYPE = "release";
}
