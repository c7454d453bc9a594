package com.dradebex.transmitter;

/**
 * Automatically generated file. 【简体】由 Android Build 自动生成的文件，请勿手动修改。 【繁體】由 Android Build 自動生成的檔案，請勿手動修改。
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dradebex.transmitter";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 121;
  public static final String VERSION_NAME = "1.0.21";
}
