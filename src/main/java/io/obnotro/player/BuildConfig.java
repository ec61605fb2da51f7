package io.obnotro.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.obnotro.player.kiosk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kiosk";
  public static final int VERSION_CODE = 20516;
  public static final String VERSION_NAME = "2.5.16";
  public static final String PLAYER_DEV_URL = "";
  public static final String SENTRY_DSN = "https://SENTRY_PUBLIC_KEY@sentry-ingest.example/0";
}
