package rs.pwn.zombielike;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "rs.pwn.zombielike";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.8.166";
  public static final int VERSION_CODE = 2966;
}
