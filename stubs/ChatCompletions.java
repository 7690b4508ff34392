/*
 * STAND-IN for an OpenAI-style model service; it is not a model. It answers
 * POST /chat/completions on 127.0.0.1 in the shape Server reads (choices[0].message.content and
 * finish_reason) with code built from the request Server sends: "Language: ...", "Request: ..."
 * and "Existing code:" in the user message. An HTML request gets a self-contained page that shows
 * the request; any other language gets the existing code with the request added as a comment.
 * A request without a bearer key gets 401.
 *
 * Start after `mvn package` (it reads JSON through the project's Json class):
 *   java -cp target/norlezo.jar stubs/ChatCompletions.java 8090
 */
import app.norlezo.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class ChatCompletions {
  static final String EXISTING = "\nExisting code:\n";

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", ChatCompletions::handle);
    server.start();
    System.out.println("Model stand-in: http://127.0.0.1:" + port + "/chat/completions");
  }

  static void handle(HttpExchange x) throws IOException {
    try {
      if (!x.getRequestMethod().equals("POST") || !x.getRequestURI().getPath().replaceAll("/+$", "").endsWith("/chat/completions")) {
        send(x, 404, Map.of("error", Map.of("message", "not found"))); return; }
      String auth = x.getRequestHeaders().getFirst("Authorization");
      if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
        send(x, 401, Map.of("error", Map.of("message", "missing API key"))); return; }
      Map<String, Object> body = Json.object(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String user = "";
      for (Object m : (List<?>) body.get("messages"))
        if (m instanceof Map<?, ?> message && "user".equals(message.get("role"))) user = String.valueOf(message.get("content"));
      String language = part(user, "Language: ", "\n").trim(), request = part(user, "Request: ", EXISTING).trim();
      int codeAt = user.indexOf(EXISTING);
      String existing = codeAt < 0 ? "" : user.substring(codeAt + EXISTING.length());
      String content = language.equals("html") ? page(request) : comment(language, request) + existing;
      send(x, 200, Map.of("model", Json.string(body, "model", ""), "choices", List.of(Map.of("index", 0,
          "message", Map.of("role", "assistant", "content", content), "finish_reason", "stop"))));
    } catch (RuntimeException e) {
      send(x, 400, Map.of("error", Map.of("message", "bad request: " + e.getMessage())));
    }
  }

  /** The text after `start` up to `end` (or to the end of the text). */
  static String part(String text, String start, String end) {
    int from = text.indexOf(start); if (from < 0) return "";
    from += start.length(); int to = text.indexOf(end, from);
    return to < 0 ? text.substring(from) : text.substring(from, to);
  }

  static String comment(String language, String request) {
    String mark = language.equals("python") ? "# " : "// ";
    return mark + "需求：" + request.replace("\n", "\n" + mark) + "\n";
  }

  static String page(String request) {
    String shown = request.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    return "<!doctype html>\n<html lang=\"zh\">\n<head>\n<meta charset=\"utf-8\">\n"
        + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<title>" + shown + "</title>\n"
        + "<style>body{font-family:sans-serif;margin:0;padding:2rem;background:#f6f4fb;color:#1d1830}"
        + "main{max-width:40rem;margin:auto;background:#fff;padding:2rem;border-radius:12px}</style>\n"
        + "</head>\n<body>\n<main>\n<h1>" + shown + "</h1>\n<p>这个页面根据上方需求生成。</p>\n</main>\n</body>\n</html>\n";
  }

  static void send(HttpExchange x, int status, Object value) throws IOException {
    byte[] b = Json.write(value).getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json"); x.sendResponseHeaders(status, b.length);
    try (var out = x.getResponseBody()) { out.write(b); }
  }
}
