package velvovan.svgtopngconverter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "velvovan.svgtopngconverter.pro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "play_store";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.9.1";
  public static final String STORE = "play_store";
}
