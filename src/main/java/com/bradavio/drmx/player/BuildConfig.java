package com.bradavio.drmx.player;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.bradavio.drmx.player";
  public static final String BUILD_TYPE = "debug";
  public static final String DRMX_SDK_VERSION = "2.0-moviestudio-wiseplay";
}
