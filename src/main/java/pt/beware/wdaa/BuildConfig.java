package pt.beware.wdaa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean TESTS = false;
  public static final boolean PROD = true;
  public static final boolean DEBUG = BuildConfig.PROD ? false : true;
  public static final boolean IS_B2B = true;
  public static final boolean NEW_LAYOTUS = false;
  public static final boolean TALLER_LOGO = false;
  public static final boolean ALIGN_IMAGE_TOP = false;
  public static final boolean ALIGN_IMAGE_BOTTOM = false;
  public static final boolean PRE_DOWNLOAD_AUDIOS = false;
  public static final boolean NOTIFY_EVERY_INSIDE = false;
  public static final String NEARBY_OVERRIDE = null;
  public static final boolean allowCustomerSet = false;
  public static final String ANALYTICS = "UA-XXXXXXXX-X";
  public static final String CustomerId = "00000000-0000-0000-0000-000000000000";
  public static final int APPID = 1115;
  public static final String GIT = "e1b4417";
  public static final String APPLICATION_ID = "example.cityguide";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "B2BApp";
  public static final int VERSION_CODE = 541;
  public static final String VERSION_NAME = "2.0.0";
}
