/*
 * Starts a Server for tests by writing its settings into system properties, then drives its HTTP
 * API through one shared client. Defaults bind to loopback on two free ports, turn demo mode on
 * and leave the AI key and SMTP host empty; any entry in `settings` overrides them. Signing in
 * takes a chain of calls: fetch a captcha, read its answer by reflection, send a code, then log in
 * with the demo code.
 */
package app.norlezo;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/** A Server on free loopback ports, in demo mode without AI or SMTP unless `settings` say otherwise. */
final class TestServer implements AutoCloseable {
  static final HttpClient CLIENT = HttpClient.newHttpClient();
  final Server server;
  final String base;

  TestServer(Path data, Map<String, String> settings) throws Exception {
    // Map.of takes at most ten pairs and rejects duplicate keys, so the defaults are copied into a
    // HashMap, which putAll can override.
    Map<String, String> all = new HashMap<>(Map.of("NORLEZO_DATA", data.toString(), "NORLEZO_DEMO", "true", "NORLEZO_BIND", "127.0.0.1",
        "NORLEZO_PORT", String.valueOf(freePort()), "NORLEZO_SITE_PORT", String.valueOf(freePort()), "NORLEZO_AI_KEY", "", "NORLEZO_SMTP_HOST", ""));
    // The properties are set before Config is built below, and they stay set for the whole JVM
    // after close.
    all.putAll(settings); all.forEach(System::setProperty);
    base = "http://127.0.0.1:" + all.get("NORLEZO_PORT");
    server = new Server(new Config()); server.start();
  }

  /**
   * Port 0 makes the OS pick a free port; the probe socket closes on return so the server can bind
   * it.
   */
  static int freePort() throws Exception { try (ServerSocket probe = new ServerSocket(0)) { return probe.getLocalPort(); } }

  HttpResponse<String> call(String method, String path, String token, String json) throws Exception {
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).method(method,
        json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    if (token != null) b.header("Authorization", "Bearer " + token);
    return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
  }

  /** The answer to a captcha, read from the server's private table as IntegrationTest does. */
  String answer(String captchaId) throws Exception {
    // The private field and method are found by name, so renaming either fails only at run time.
    var field = Server.class.getDeclaredField("challenges"); field.setAccessible(true);
    Object challenge = ((Map<?, ?>) field.get(server)).get(captchaId);
    var answer = challenge.getClass().getDeclaredMethod("answer"); answer.setAccessible(true);
    return (String) answer.invoke(challenge);
  }

  HttpResponse<String> sendCode(String email) throws Exception {
    String id = Json.string(Json.object(call("GET", "/api/captcha", null, null).body()), "id", "");
    return call("POST", "/api/send-code", null, Json.write(Map.of("email", email, "captchaId", id, "captcha", answer(id))));
  }

  HttpResponse<String> login(String email, String code) throws Exception {
    return call("POST", "/api/login", null, Json.write(Map.of("email", email, "code", code)));
  }

  /** Signs in through demo mode and returns the token. */
  String token(String email) throws Exception {
    // A reply without demoCode yields "", which is then sent to login as the code.
    String code = Json.string(Json.object(sendCode(email).body()), "demoCode", "");
    return Json.string(Json.object(login(email, code).body()), "token", "");
  }

  @Override public void close() { server.close(); }
}
