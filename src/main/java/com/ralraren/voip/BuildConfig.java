package com.ralraren.voip;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralraren.voip.test";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.16";
  public static final int VERSION_CODE = 16;
  public static final boolean PLAY_DISTRIBUTION = false;
}
