package com.zenverex.dfu;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String BUILD_TYPE = "release";
  public final static String APPLICATION_ID = "com.zenverex.dfu";
  public final static String FLAVOR = "";
  public final static int VERSION_CODE = 3;
  public final static String VERSION_NAME = "1.2";
}
