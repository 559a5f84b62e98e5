package com.evroza.booking;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.posterbooking";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "posterbooking";
  public static final int VERSION_CODE = 73;
  public static final String VERSION_NAME = "6.18.0";
  public static final String player = "posterbooking";
  public static final boolean SHOW_QR_CODE = true;
}
