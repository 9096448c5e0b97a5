package app.core;

/**
 * The BuildConfig class.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "tw.edu.galverex.viis.ntl_vilib";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 102;

  public static final String VERSION_NAME = "4.2.202409261";

  public static final boolean DEBUG = false;
}
