package com.zenlero.cloudmanager;

/**
 * Build constants read by the app. The Maven build has one flavour and one build type: the
 * production flavour in a release build.
 */
public final class BuildConfig {
    public static final String FLAVOR_PROD = "prod";
    public static final String BUILD_TYPE_RELEASE = "release";
    public static final String BUILD_TYPE_PRODACH = "prodach";
    public static final String FLAVOR = FLAVOR_PROD;
    public static final String BUILD_TYPE = BUILD_TYPE_RELEASE;
}
