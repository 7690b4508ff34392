/*
 * The desktop's client. A remote client sends JSON to `<address>/api/<path>` with the bearer token
 * set after login; a non-2xx answer throws an IOException carrying the server's `error` text, and
 * a 401 also clears the token so `loggedIn()` turns false. `local(workspace)` answers the same
 * calls from a Store in that folder for one fixed owner, with no network and no login.
 */
package app.norlezo;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Set;

public final class ApiClient {
  private static final String LOCAL_OWNER = "本机工作区";
  private final String address;
  private final Store store;
  private final HttpClient http;
  private volatile String token = "";

  /**
   * Accepts https, or plain http only to this machine, the rule `Server` applies to the AI
   * address.
   */
  public ApiClient(String url) {
    address = url.trim().replaceAll("/+$", ""); store = null;
    String scheme = null, host = null; try { URI uri = URI.create(address); scheme = uri.getScheme(); host = uri.getHost(); } catch (IllegalArgumentException ignored) {}
    if (!"https".equals(scheme) && !("http".equals(scheme) && Set.of("127.0.0.1", "localhost").contains(host)))
      throw new IllegalArgumentException("服务地址必须使用 HTTPS，或是本机的 http://127.0.0.1 / http://localhost");
    http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
  }
  private ApiClient(Store store, Path workspace) { address = workspace.toString(); this.store = store; http = null; }

  public static ApiClient local(Path workspace) throws IOException { return new ApiClient(new Store(workspace), workspace); }

  public String address() { return address; }
  public void token(String token) { this.token = token == null ? "" : token; }
  public boolean loggedIn() { return isLocal() || !token.isBlank(); }
  public boolean isLocal() { return store != null; }

  public Map<String, Object> get(String path) throws IOException {
    if (isLocal()) return switch (path) {
      case "config" -> Map.of("demo", false, "ai", false, "mail", false, "maxFile", 10_485_760L, "siteBase", "");
      case "state" -> store.state(LOCAL_OWNER);
      default -> throw unsupported();
    };
    return json(send(path, "GET", HttpRequest.BodyPublishers.noBody(), null));
  }
  public Map<String, Object> post(String path, Map<String, Object> body) throws IOException {
    if (isLocal()) { if (path.equals("projects")) return store.project(LOCAL_OWNER, body); throw unsupported(); }
    return json(send(path, "POST", HttpRequest.BodyPublishers.ofString(Json.write(body)), null));
  }
  public void delete(String path) throws IOException {
    if (isLocal()) { String[] p = path.split("/"); store.delete(LOCAL_OWNER, p[0], p[1]); return; }
    send(path, "DELETE", HttpRequest.BodyPublishers.noBody(), null);
  }
  public Map<String, Object> upload(String name, byte[] bytes) throws IOException {
    if (isLocal()) return store.upload(LOCAL_OWNER, name, bytes);
    return json(send("files", "POST", HttpRequest.BodyPublishers.ofByteArray(bytes), URLEncoder.encode(name, StandardCharsets.UTF_8)));
  }
  public byte[] download(String id) throws IOException {
    if (isLocal()) return store.download(LOCAL_OWNER, id);
    return send("files/" + id, "GET", HttpRequest.BodyPublishers.noBody(), null);
  }

  private static Map<String, Object> json(byte[] body) { return Json.object(new String(body, StandardCharsets.UTF_8)); }
  private IOException unsupported() { return new IOException("本机工作区不支持此操作，请连接云端"); }
  private byte[] send(String path, String method, HttpRequest.BodyPublisher body, String filename) throws IOException {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(address + "/api/" + path)).timeout(Duration.ofSeconds(120)).method(method, body);
    if (!token.isBlank()) request.header("Authorization", "Bearer " + token);
    if (filename != null) request.header("X-Filename", filename); else request.header("Content-Type", "application/json");
    HttpResponse<byte[]> response;
    try { response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray()); }
    catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("请求已取消"); }
    catch (IOException e) { throw new IOException("无法连接服务：" + address, e); }
    if (response.statusCode() / 100 == 2) return response.body();
    if (response.statusCode() == 401) token = "";
    String error;
    try { error = Json.string(json(response.body()), "error", null); } catch (IllegalArgumentException e) { error = null; }
    throw new IOException(error != null ? error : "服务返回错误 " + response.statusCode());
  }
}
