package com.rensabex.li.personalcontrolapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.rensabex.li.personalcontrolapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.2.31";
  // Field from product flavor: prod
  public static final String CLIENT_ID = "YOUR_CLIENT_ID";
  // Field from product flavor: prod
  public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
  // Field from product flavor: prod
  public static final String DATA_API = "https://api.example/mrdb-service/api/";
  // Field from product flavor: prod
  public static final String LOGIN_API = "https://api.example/api/v1/token";
}
