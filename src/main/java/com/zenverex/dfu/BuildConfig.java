package com.zenverex.dfu;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean debug = false;
  public final static String buildType = "release";
  public final static String applicationId = "com.zenverex.dfu";
  public final static String flavor = "";
  public final static int versionCode = 3;
  public final static String versionName = "1.2";
}
