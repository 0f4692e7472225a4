package com.elbenia.bloodlinegame;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elbenia.bloodlinegame";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4357;
  public static final String VERSION_NAME = "4.357";
}
