package com.telvavo.catalapp;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telvavo.valenciapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "valenciapp";
  public static final int VERSION_CODE = 160400;
  public static final String VERSION_NAME = "1.6.4";
}
