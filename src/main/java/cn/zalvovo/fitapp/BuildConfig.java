package cn.zalvovo.fitapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "cn.zalvovo.fitapp";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "wangyiyingyong";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
