/*
 * Jersey (JAX-RS) implementation of HttpClient, where each instance holds one mutable request: a
 * WebTarget plus the parameters and headers collected so far. Builder methods change this state
 * and return the same instance, so every later call sees what earlier calls added. get sends the
 * parameters as a query string. The post methods send either a JSON body or, when there is no
 * body, the parameters as a form. executeRequest copies a request description from YAML or from an
 * HttpRequest into the same state, then dispatches on its method.
 */
package jp.solvidor.automation.httpclient;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.yaml.snakeyaml.Yaml;

public class JerseyHttpClient extends HttpClient {

  /**
   * Reassigned on each change because path and queryParam return new targets rather than changing
   * this one.
   */
  private WebTarget target;
  /**
   * A multimap, so a name given several times keeps and sends every value.
   */
  private MultivaluedMap<String, String> parameterMap;
  private MultivaluedMap<String, Object> headerMap;
  /**
   * Set only by executeRequest; post(T) and postString use their own argument instead.
   */
  private Object body;

  /**
   * Each instance gets its own new Jersey client and empty maps.
   */
  JerseyHttpClient(String target) {
    this(JerseyClientBuilder.createClient().target(target));
  }

  private JerseyHttpClient(WebTarget target) {
    this(target, new MultivaluedHashMap<>(), new MultivaluedHashMap<>());
  }

  private JerseyHttpClient(WebTarget target, MultivaluedMap<String, String> parameterMap, MultivaluedMap<String, Object> headerMap) {
    this.target = target;
    this.parameterMap = parameterMap;
    this.headerMap = headerMap;
  }

  @Override
  public HttpResponse executeRequest(String configFilePath) {
    final HttpRequest request;
    // Resolved relative to this class's package unless the path starts with '/'.
    try (InputStream stream = getClass().getResourceAsStream(configFilePath)) {
      // YAML keys are bound to the matching HttpRequest bean properties.
      request = new Yaml().loadAs(stream, HttpRequest.class);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return executeRequest(request);
  }

  @Override
  public HttpResponse executeRequest(HttpRequest request) {
    // Appended to any path already set on this instance.
    target = target.path(request.getPath());
    // Values are added to any set earlier by parameter or header calls, not put in their place.
    for (Map.Entry<String, List<String>> entry : request.getParameters().entrySet()) {
      for (String value : entry.getValue()) {
        parameterMap.add(entry.getKey(), value);
      }
    }
    for (Map.Entry<String, List<String>> entry : request.getHeaders().entrySet()) {
      for (String value : entry.getValue()) {
        headerMap.add(entry.getKey(), value);
      }
    }
    body = request.getBody();

    // Matching is case-sensitive: "get" fails with IllegalArgumentException.
    switch (request.getMethod()) {
      case "GET":
        return get();
      case "POST":
        // No body means the request's parameters are posted as a form; otherwise the body is
        // serialised to JSON by post(T).
        if (body == null) {
          return post();
        } else {
          return post(body);
        }
      default:
        throw new IllegalArgumentException(String.format("Illegal method : %s", request.getMethod()));
    }
  }

  @Override
  public HttpClient path(String path) {
    target = target.path(path);
    return this;
  }

  @Override
  public HttpClient parameter(String parameterName, String value) {
    parameterMap.add(parameterName, value);
    return this;
  }

  @Override
  public HttpClient header(String headerName, String value) {
    headerMap.add(headerName, value);
    return this;
  }

  @Override
  public HttpClient basicAuthenticate(String user, String password) {
    // Registers a basic-auth filter on the target's configuration, so it applies to all later
    // requests from this instance.
    target = target.register(HttpAuthenticationFeature.basic(user, password));
    return this;
  }

  @Override
  public HttpResponse get() {
    HttpResponse response = new HttpResponse();

    // Parameters are added to the stored target only when the request is sent. A second get() on
    // the same instance adds them again, so q=a would become q=a&q=a.
    for (Map.Entry<String, List<String>> entry : parameterMap.entrySet()) {
      for (String value : entry.getValue()) {
        target = target.queryParam(entry.getKey(), value);
      }
    }

    // A Response is returned for error statuses as well, so a 404 becomes an HttpResponse with
    // status 404 and its body.
    final Response rawResponse = target.request().headers(headerMap).get();
    response.setStatus(rawResponse.getStatus());
    response.setBody(rawResponse.readEntity(String.class));
    return response;
  }

  @Override
  public HttpResponse post() {
    // A null string selects the form branch of postString.
    return postString(null);
  }

  @Override
  public <T> HttpResponse post(T body) {
    // Gson serialises any object, so post("a") sends the JSON string "\"a\"", while
    // postString("a") sends a verbatim.
    final String json = new Gson().toJson(body);
    return postString(json);
  }

  @Override
  public HttpResponse postString(String body) {
    final HttpResponse response = new HttpResponse();

    try {

      final Entity entity;
      // The JSON branch ignores the collected parameters entirely.
      if (body != null) {
        entity = Entity.entity(body, MediaType.APPLICATION_JSON_TYPE);
      } else {
        final Form form = new Form();
        for (Map.Entry<String, List<String>> entry : parameterMap.entrySet()) {
          for (String value : entry.getValue()) {
            form.param(entry.getKey(), value);
          }
        }
        entity = Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE);
      }

      final Response rawResponse = target.request().headers(headerMap).post(entity);
      response.setStatus(rawResponse.getStatus());
      response.setBody(rawResponse.readEntity(String.class));

    } catch (BadRequestException exception) {
      response.setStatus(exception.getResponse().getStatus());
      response.setBody(exception.getResponse().readEntity(String.class));
    }

    return response;
  }

}
