package com.ralnozo.mplus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * Uses the application id of this build, so it must change together with the package name.
     */
    public static final String JPUSH_MESSAGE="com.ralnozo.mplusxingyi.permission.JPUSH_MESSAGE";
  }
}
