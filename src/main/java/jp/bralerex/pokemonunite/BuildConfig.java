package jp.bralerex.pokemonunite;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.bralerex.pokemonunite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "original";
  public static final int VERSION_CODE = 1025490;
  public static final String VERSION_NAME = "1.19.1.1";
}
