package com.ralnozo.mplus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralnozo.mplusxingyi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "xingyi";
  public static final int VERSION_CODE = 67;
  public static final String VERSION_NAME = "3.5.0";
}
