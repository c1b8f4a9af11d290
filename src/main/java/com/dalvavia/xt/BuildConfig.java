package com.dalvavia.xt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalvavia.xt";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 25379;
  public static final String VERSION_NAME = "10.1.2";
}
