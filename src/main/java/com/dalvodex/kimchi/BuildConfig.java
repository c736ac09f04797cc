package com.dalvodex.kimchi;

public final class BuildConfig {
    public static final boolean STORE = true;
    public static final boolean SMS_NEEDS_ASSISTANT = false;
    public static final boolean SELF_UPDATE = true;
    public static final boolean YT_DOWNLOAD = false;
    public static final boolean ACCESS_NOTICE = true;

    public static final String APPLICATION_ID = "com.dalvodex.kimchi.one";
    public static final String BUILD_TYPE = "direct";
    public static final String DATA_KEY = "DATA_KEY_PLACEHOLDER";
    public static final int VERSION_CODE = 43;
    public static final String VERSION_NAME = "0.3.40";

    public static final boolean DEBUG = false;
}
