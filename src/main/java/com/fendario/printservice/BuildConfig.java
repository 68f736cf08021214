package com.fendario.printservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.fendario.printservice";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fendario";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.3.3.5160";
  // Fields from product flavor: fendario
  public static final String LIBRARY_PACKAGE_NAME = "com.fendario.printservice";
  public static final String jarVersion = "1.3.3.5160";
}
