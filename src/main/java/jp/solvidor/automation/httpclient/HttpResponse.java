/*
 * Carries a response's status code and its body as text.
 */
package jp.solvidor.automation.httpclient;

import lombok.Data;

/**
 * HTTPレスポンスのステータスとボディ。
 */
@Data
public class HttpResponse {

  private int status;

  private String body;
}
