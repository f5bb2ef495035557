package uni.UNIB33073E;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNIB33073E";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.262";
  public static final int VERSION_CODE = 1262;
  public final static String OAK = "YOUR_APP_KEY";
}
