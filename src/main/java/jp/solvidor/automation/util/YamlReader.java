/*
 * Parses a YAML classpath resource, resolved relative to this package unless the path starts with
 * '/', into SnakeYAML's generic maps, lists or scalars.
 */
package jp.solvidor.automation.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.yaml.snakeyaml.Yaml;

/**
 * YamlReader
 * <p>
 * YAMLを読む。
 */
public class YamlReader {
  public static Object read(String path) {
    try (InputStream stream = YamlReader.class.getResourceAsStream(path)) {
      return new Yaml().load(stream);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
