/*
 * Factory and fluent contract for building and sending HTTP requests. The no-argument getInstance
 * takes the base URL and basic-auth credentials from Configuration, and every factory call also
 * reads an optional implementation class name from it. Builder methods (path, parameter, header,
 * basicAuthenticate) return an HttpClient so they can be chained before a get, post or
 * executeRequest call produces an HttpResponse.
 */
package jp.solvidor.automation.httpclient;

import jp.solvidor.automation.util.Configuration;

public abstract class HttpClient {

  private static final String API_BASE_URL_KEY = "httpclient.baseUrl";
  private static final String API_IMPLEMENTATION_KEY = "httpclient.implementation";
  private static final String API_BASICAUTH_USERNAME_KEY = "httpclient.basicAuth.userName";
  private static final String API_BASICAUTH_PASSWORD_KEY = "httpclient.basicAuth.password";

  /**
   * Shared by all factory calls and obtained once, when the class is initialised.
   */
  private static Configuration configuration = Configuration.getInstance();

  /**
   * 設定ファイルに記載した設定をもとにHttpClientインスタンスを作成する。
   *
   * @return HttpClientインスタンス
   */
  public static HttpClient getInstance() {
    return getInstance(
        configuration.get(API_BASE_URL_KEY),
        configuration.get(API_BASICAUTH_USERNAME_KEY),
        configuration.get(API_BASICAUTH_PASSWORD_KEY));
  }

  public static HttpClient getInstance(String baseUrl) {
    return getInstance(baseUrl, null, null);
  }

  public static HttpClient getInstance(String baseUrl, String basicAuthUserName, String basicAuthPassword) {

    // Looked up on every call, so the configured implementation applies even when the base URL is
    // passed in directly.
    String implementation = configuration.get(API_IMPLEMENTATION_KEY);
    HttpClient client;
    if (implementation == null) {
      client = new JerseyHttpClient(baseUrl);
    } else {
      try {
        // Needs a public constructor that takes the base URL as a String; a missing class, a
        // missing constructor or a class that is not an HttpClient all end up as a
        // RuntimeException.
        client = (HttpClient) Class.forName(implementation).getConstructor(String.class).newInstance(baseUrl);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    // Only the user name decides whether basic auth is applied, so getInstance(baseUrl), which
    // passes nulls, returns a client without authentication.
    if (basicAuthUserName == null) {
      return client;
    } else {
      return client.basicAuthenticate(basicAuthUserName, basicAuthPassword);
    }
  }

  public abstract HttpClient path(String path);

  public abstract HttpClient parameter(String name, String value);

  public abstract HttpClient header(String name, String value);

  public abstract HttpClient basicAuthenticate(String name, String password);

  public abstract HttpResponse get();

  public abstract HttpResponse post();

  public abstract <T> HttpResponse post(T body);

  public abstract HttpResponse postString(String body);

  public abstract HttpResponse executeRequest(String configFilePath);

  public abstract HttpResponse executeRequest(HttpRequest request);

}
