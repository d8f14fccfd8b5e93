/*
 * Describes a request loaded from YAML. Parameters and headers start as empty maps, so keys that
 * are missing from the YAML leave them empty.
 */
package jp.solvidor.automation.httpclient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * YAMLから読み込むHTTPリクエストの定義。
 */
@Data
public class HttpRequest {

  private String path;

  private String method;

  private Map<String, List<String>> parameters = new HashMap<>();

  private Map<String, List<String>> headers = new HashMap<>();

  private Object body;
}
