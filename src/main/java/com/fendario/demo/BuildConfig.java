package com.fendario.demo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fendario.demo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fendario";
  public static final int VERSION_CODE = 675;
  public static final String VERSION_NAME = "2.5.4.5160";
  public static final String versionName = "2.5.4.5160";
}
