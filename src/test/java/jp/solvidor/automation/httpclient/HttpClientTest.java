/*
 * Runs HttpClient against a JDK HttpServer on a free loopback port. The server echoes back the
 * request line, three chosen headers and the body. Each test then checks substrings of that echo:
 * the query and form encoding, JSON bodies, Basic authentication, requests defined in YAML, and
 * picking the client through configuration. The server is shared by the class and stopped after
 * it.
 */
package jp.solvidor.automation.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpClientTest {

  private static HttpServer server;
  private static String baseUrl;

  /** An implementation picked by httpclient.implementation. */
  public static class CustomClient extends JerseyHttpClient {
    /**
     * This class is named through httpclient.implementation in getInstanceReadsConfiguration,
     * where the returned client must be of exactly this class.
     */
    public CustomClient(String target) {
      super(target);
    }
  }

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 lets the system choose a free port, which is read back after start to build baseUrl.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", HttpClientTest::echo);
    server.start();
    baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  /** Answers with the request line, the headers the tests send, and the body. */
  private static void echo(HttpExchange exchange) throws java.io.IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream in = exchange.getRequestBody()) {
      byte[] buffer = new byte[4096];
      // Reads until read returns -1, which is the end of the request body.
      for (int n; (n = in.read(buffer)) > 0; ) {
        body.write(buffer, 0, n);
      }
    }
    StringBuilder answer = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n");
    for (String name : new String[] {"X-Test", "Authorization", "Content-Type"}) {
      // getFirst gives null for a header that was not sent, and it is written as "null". That is
      // why a request without authentication shows "Authorization: null".
      answer.append(name).append(": ").append(exchange.getRequestHeaders().getFirst(name)).append("\n");
    }
    byte[] bytes = answer.append(body.toString("UTF-8")).toString().getBytes(StandardCharsets.UTF_8);
    // The length is known in advance, so the response is sent with a fixed length.
    exchange.sendResponseHeaders(200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private static void assertContains(HttpResponse response, String... parts) {
    assertEquals(200, response.getStatus());
    for (String part : parts) {
      assertTrue(response.getBody(), response.getBody().contains(part));
    }
  }

  @Test
  public void getSendsParametersAndHeaders() {
    HttpResponse response = HttpClient.getInstance(baseUrl).path("echo").parameter("q", "1").header("X-Test", "v").get();
    assertContains(response, "GET /echo?q=1\n", "X-Test: v\n", "Authorization: null");
  }

  @Test
  public void postSendsFormJsonOrString() {
    // post with parameters only sends a form body, and post with a Map sends JSON. postString
    // sends its string as the body, and only that string is checked.
    assertContains(HttpClient.getInstance(baseUrl).path("echo").parameter("a", "b").post(),
        "POST /echo\n", "Content-Type: application/x-www-form-urlencoded", "\na=b");
    assertContains(HttpClient.getInstance(baseUrl).post(Collections.singletonMap("name", "x")),
        "Content-Type: application/json", "\n{\"name\":\"x\"}");
    assertContains(HttpClient.getInstance(baseUrl).parameter("a", "b").postString("{\"k\":1}"), "\n{\"k\":1}");
  }

  @Test
  public void basicAuthenticationSendsTheHeader() {
    // The client built with a user and password must send this exact Authorization value.
    assertContains(HttpClient.getInstance(baseUrl, "user", "pass").get(), "Authorization: Basic dXNlcjpwYXNz");
  }

  @Test
  public void executeRequestRunsYamlRequests() {
    // The YAML resources supply the path, the method, the parameters, the headers and the body.
    assertContains(HttpClient.getInstance(baseUrl).executeRequest("/jp/solvidor/automation/httpclient/get.yml"),
        "GET /echo?q=yaml\n", "X-Test: fromYaml");
    assertContains(HttpClient.getInstance(baseUrl).executeRequest("/jp/solvidor/automation/httpclient/post.yml"),
        "POST /echo\n", "\n{\"name\":\"yaml\"}");
  }

  @Test(expected = IllegalArgumentException.class)
  public void executeRequestRefusesOtherMethods() {
    // put.yml uses a method that executeRequest does not accept, so it throws
    // IllegalArgumentException.
    HttpClient.getInstance(baseUrl).executeRequest("/jp/solvidor/automation/httpclient/put.yml");
  }

  @Test
  public void getInstanceReadsConfiguration() {
    // getInstance() reads these keys through Configuration, where system properties take priority.
    // They are cleared in finally so the other tests use the explicit getInstance arguments.
    System.setProperty("httpclient.baseUrl", baseUrl);
    System.setProperty("httpclient.basicAuth.userName", "user");
    System.setProperty("httpclient.basicAuth.password", "pass");
    System.setProperty("httpclient.implementation", CustomClient.class.getName());
    try {
      HttpClient client = HttpClient.getInstance();
      assertEquals(CustomClient.class, client.getClass());
      assertContains(client.path("echo").get(), "GET /echo\n", "Authorization: Basic dXNlcjpwYXNz");
    } finally {
      for (String key : new String[] {"baseUrl", "basicAuth.userName", "basicAuth.password", "implementation"}) {
        System.clearProperty("httpclient." + key);
      }
    }
  }
}
