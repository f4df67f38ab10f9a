package com.valrito;

public final class BuildConfig {
    public static final String  VERSION_NAME = "0.8.1.b2";
    public static final int     VERSION_CODE = 802;
    public static final String  BUILD_TYPE   = "debug";
    public static final String  FLAVOR       = "lite";
    public static final String  APPLICATION_ID = "com.valrito";
    public static final boolean DEBUG        = Boolean.parseBoolean("true");
}
