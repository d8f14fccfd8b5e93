package jp.solvidor.automation.util;

import org.yaml.snakeyaml.Yaml;

/**
 * YamlReader
 * <p>
 * YAMLを読む。
 */
public class YamlReader {
  /**
   * A path without a leading slash is resolved relative to this class's package.
   */
  public static Object read(String path) {
    return new Yaml().load(YamlReader.class.getResourceAsStream(path));
  }
}
