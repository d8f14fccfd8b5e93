/*
 * Eager singleton that reads configuration.properties from the classpath root once, when the class
 * loads. Each get first checks the JVM system properties, so values set at runtime override the
 * file without a reload.
 */
package jp.solvidor.automation.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Configuration
 * <p>
 * クラスパス直下の configuration.properties を読む。同じキーのシステムプロパティがあればそちらを優先する。
 */
public class Configuration {

  private static final String CONFIGURATION_FILE_PATH = "/configuration.properties";

  /**
   * The instance is created during class initialization, so an IOException from the constructor
   * surfaces as ExceptionInInitializerError.
   */
  private static Configuration instance = new Configuration();

  private Properties properties = new Properties();

  public static Configuration getInstance() {
    return instance;
  }

  private Configuration() {
    // ファイルが存在しない場合は値なしとして扱う
    try (InputStream stream = Configuration.class.getResourceAsStream(CONFIGURATION_FILE_PATH)) {
      if (stream != null) {
        // The reader makes the file load as UTF-8, whereas Properties.load on a raw stream would
        // read ISO-8859-1.
        properties.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * 設定値を取得する。
   *
   * @param key 設定キー
   * @return 設定値。設定されていない場合はnull
   */
  public String get(String key) {
    // The system property is read on every call and falls back to the file. With
    // httpclient.baseUrl=a in the file and -Dhttpclient.baseUrl=b, the result is b. A key that is
    // in neither place gives null.
    return System.getProperty(key, properties.getProperty(key));
  }
}
