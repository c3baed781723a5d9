package app.daltenor.messenger;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "site.audiocache.daltenor";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.4.11";
  public static final int VERSION_CODE = 35;
  public static final String SERVER_URL = "https://server.example";
}
