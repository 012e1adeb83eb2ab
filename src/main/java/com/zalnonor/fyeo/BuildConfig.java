package com.zalnonor.fyeo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zalnonor.fyeo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.2.3";
  // Field from default config.
  @Deprecated public static final String PACKAGE_NAME = "com.zalnonor.fyeo";
}
