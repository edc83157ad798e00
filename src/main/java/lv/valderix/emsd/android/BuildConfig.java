package lv.valderix.emsd.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
