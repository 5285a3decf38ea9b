package pl.lorledex.acogo;

/**
 * Автоматически генерируемый класс BuildConfig.
 * Содержит информацию о текущей сборке приложения.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pl.lorledex.acogo";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10802;
  public static final String VERSION_NAME = "1.8.2";
}
