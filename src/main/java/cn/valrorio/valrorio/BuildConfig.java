package cn.valrorio.valrorio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "cn.valrorio.valrorio";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 5999;
    public static final String VERSION_NAME = "5.9.99";
    public static final String OAK = "YOUR_OAK";
    public static final String UTSVersion = "42324345353734";
}
