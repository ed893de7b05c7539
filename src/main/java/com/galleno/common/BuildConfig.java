package com.galleno.common;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.galleno.common";
  public static final String BUILD_TYPE = "releaseNet";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 50;
  public static final String VERSION_NAME = "5.2.3.0050";
}
