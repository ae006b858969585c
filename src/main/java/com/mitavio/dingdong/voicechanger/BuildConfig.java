package com.mitavio.dingdong.voicechanger;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mitavio.dingdong.voicechanger";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK";
  public static final int VERSION_CODE = 1010000;
  public static final String VERSION_NAME = "1.1.0";
  public static final String UTSVersion = "36323535363645";
}
