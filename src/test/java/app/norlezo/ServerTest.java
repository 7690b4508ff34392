package app.norlezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTest {
  @TempDir Path dir;

  @Test void integrationTestPassesEveryCheck() throws Exception {
    PrintStream out = System.out; ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
    try { IntegrationTest.main(new String[]{dir.toString()}); } finally { System.setOut(out); }
    assertTrue(captured.toString(StandardCharsets.UTF_8).matches("(?s).*ALL \\d+ CHECKS PASSED\\s*"), captured.toString(StandardCharsets.UTF_8));
  }

  @Test void secondCodeToOneAddressWithinAMinuteIsRefused() throws Exception {
    try (TestServer s = new TestServer(dir, Map.of())) {
      assertEquals(200, s.sendCode("rate@example.com").statusCode());
      assertEquals(429, s.sendCode("Rate@Example.com").statusCode());
    }
  }

  @Test void codeStopsWorkingAfterFiveWrongAttempts() throws Exception {
    try (TestServer s = new TestServer(dir, Map.of())) {
      String code = Json.string(Json.object(s.sendCode("five@example.com").body()), "demoCode", "");
      String wrong = code.equals("000000") ? "000001" : "000000";
      for (int i = 0; i < 5; i++) assertEquals(401, s.login("five@example.com", wrong).statusCode());
      assertEquals(401, s.login("five@example.com", code).statusCode());

      code = Json.string(Json.object(s.sendCode("four@example.com").body()), "demoCode", "");
      wrong = code.equals("000000") ? "000001" : "000000";
      for (int i = 0; i < 4; i++) assertEquals(401, s.login("four@example.com", wrong).statusCode());
      assertEquals(200, s.login("four@example.com", code).statusCode());
    }
  }

  @Test void malformedJsonIsRefusedWith400() throws Exception {
    try (TestServer s = new TestServer(dir, Map.of())) {
      String token = s.token("json@example.com");
      for (String body : new String[]{"{\"name\": ", "[1, 2]", "{\"name\": \"a\"} trailing"}) {
        var response = s.call("POST", "/api/projects", token, body);
        assertEquals(400, response.statusCode(), body);
        assertTrue(Json.object(response.body()).get("error") instanceof String);
      }
    }
  }

  @Test void aiReturnsTheModelsCodeAndReportsItsFailures() throws Exception {
    AtomicReference<String> reply = new AtomicReference<>(), request = new AtomicReference<>();
    int[] status = {200};
    HttpServer model = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    model.createContext("/v1/chat/completions", x -> {
      request.set(x.getRequestHeaders().getFirst("Authorization") + "\n" + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      byte[] b = reply.get().getBytes(StandardCharsets.UTF_8); x.sendResponseHeaders(status[0], b.length); x.getResponseBody().write(b); x.close();
    });
    model.start();
    try (TestServer s = new TestServer(dir, Map.of("NORLEZO_AI_KEY", "test-key", "NORLEZO_AI_BASE", "http://127.0.0.1:" + model.getAddress().getPort() + "/v1/"))) {
      String token = s.token("ai@example.com");
      String ask = Json.write(Map.of("prompt", "打印问候", "language", "python", "code", "print(1)"));
      reply.set("{\"choices\":[{\"message\":{\"content\":\"print('你好')\"},\"finish_reason\":\"length\"}]}");
      var ok = Json.object(s.call("POST", "/api/ai", token, ask).body());
      assertEquals(Map.of("code", "print('你好')", "truncated", true), ok);
      assertTrue(request.get().startsWith("Bearer test-key\n") && request.get().contains("打印问候") && request.get().contains("print(1)"));

      status[0] = 500; reply.set("{\"error\":\"quota\"}");
      assertEquals(502, s.call("POST", "/api/ai", token, ask).statusCode());
      status[0] = 200; reply.set("{\"id\":\"x\"}");
      assertEquals(502, s.call("POST", "/api/ai", token, ask).statusCode());
      assertEquals(400, s.call("POST", "/api/ai", token, "{\"prompt\":\"  \"}").statusCode());
    } finally { model.stop(0); }
  }
}
