/*
 * Runs two JDK HTTP servers on one shared 16-thread pool: an API server whose single handler
 * routes `/api/` requests by path and method, and a site server that returns stored HTML pages by
 * a 32-hex id. Login needs a fixed order of calls: fetch a captcha, post `send-code` with its
 * answer to get a six-digit code (mailed, or returned in demo mode), then post `login` with that
 * code to get a bearer token. Every later route needs that token. Challenges, codes, sessions and
 * rate windows live only in memory, carry epoch-millisecond expiry times and are swept at the
 * start of each API request. Helpers abort a request by throwing `Problem`, which is turned into
 * an error response in one place per handler.
 */
package app.norlezo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class Server implements AutoCloseable {
  /**
   * Unchecked exception carrying the HTTP status to send; `handle` replies with it as a JSON error
   * and `hosted` as plain text, so any helper can end a request by throwing it.
   */
  public static final class Problem extends RuntimeException {
    final int status;
    public Problem(int status, String message) { super(message); this.status = status; }
  }
  private record Challenge(String answer, long expires) {}
  /**
   * `attempts` counts wrong guesses against this code; `login` refuses the code once it reaches
   * five.
   */
  private record Otp(String code, long expires, int attempts) {}
  private record Session(String email, long expires) {}
  /**
   * Fixed-window counter: `until` is the epoch millisecond when the window closes and `count` is
   * how many calls it has admitted.
   */
  private record Rate(long until, int count) {}

  private final Config cfg;
  private final Store store;
  private final SecureRandom random = new SecureRandom();
  private final ConcurrentMap<String, Challenge> challenges = new ConcurrentHashMap<>();
  private final ConcurrentMap<String, Otp> otps = new ConcurrentHashMap<>();
  private final ConcurrentMap<String, Session> sessions = new ConcurrentHashMap<>();
  /**
   * A plain map, which is only read or written inside the synchronized `rate` method.
   */
  private final Map<String, Rate> limits = new HashMap<>();
  private final HttpServer api;
  private final HttpServer sites;
  private final ExecutorService executor = Executors.newFixedThreadPool(16);
  private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();

  public Server(Config cfg) throws Exception {
    this.cfg = cfg; store = new Store(cfg.data);
    // If the second port cannot be bound, the already-bound API server is stopped before
    // rethrowing, so a failed constructor does not leave that port held.
    api = HttpServer.create(new InetSocketAddress(cfg.bind, cfg.port), 64);
    try { sites = HttpServer.create(new InetSocketAddress(cfg.bind, cfg.sitePort), 64); }
    catch (Exception e) { api.stop(0); throw e; }
    api.setExecutor(executor); sites.setExecutor(executor);
    api.createContext("/", this::handle); sites.createContext("/", this::hosted);
  }
  public void start() { api.start(); sites.start(); System.out.println("Norlezo: http://" + cfg.bind + ":" + cfg.port + " | demo=" + cfg.demo); }
  @Override public void close() { api.stop(0); sites.stop(0); executor.shutdownNow(); }

  public static void main(String[] args) throws Exception {
    Server server = new Server(new Config());
    Runtime.getRuntime().addShutdownHook(new Thread(server::close));
    server.start();
  }

  private static long now() { return System.currentTimeMillis(); }
  /**
   * The first call for a key opens a window ending at now plus `ms` with count 1; later calls keep
   * that end time and add one. Once count reaches `limit`, calls get 429 until the sweep removes
   * the expired entry. Rejected calls do not increment. Example: with limit 1 and 60000 ms, a
   * second `send-code` to one address within a minute fails. Past 20000 live keys every call gets
   * 503.
   */
  private synchronized void rate(String key, int limit, long ms) {
    long t = now(); limits.entrySet().removeIf(e -> e.getValue().until < t);
    Rate r = limits.get(key); if (r != null && r.count >= limit) throw new Problem(429, "操作太频繁，请稍后重试");
    if (limits.size() > 20_000) throw new Problem(503, "服务繁忙");
    limits.put(key, r == null ? new Rate(t + ms, 1) : new Rate(r.until, r.count + 1));
  }
  /**
   * Uniform over 0–999999, zero-padded to six characters, so 42 becomes "000042".
   */
  private String digits() { return String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000)); }
  private static byte[] body(HttpExchange x, int max) throws IOException {
    // Reads one byte past `max`, so a body of exactly `max` bytes passes and a longer one is
    // detected without reading all of it.
    byte[] b = x.getRequestBody().readNBytes(max + 1); if (b.length > max) throw new Problem(413, "内容超过大小限制"); return b;
  }
  private static Map<String, Object> input(HttpExchange x) throws IOException {
    return Json.object(new String(body(x, 1_100_000), StandardCharsets.UTF_8));
  }
  private static void require(boolean ok, String message) { if (!ok) throw new IllegalArgumentException(message); }
  private String auth(HttpExchange x) {
    String a = x.getRequestHeaders().getFirst("Authorization");
    // The token is everything after the 7-character "Bearer " prefix. An expired session is
    // rejected here even if the sweep has not yet removed it.
    Session s = a != null && a.startsWith("Bearer ") ? sessions.get(a.substring(7)) : null;
    if (s == null || s.expires < now()) throw new Problem(401, "请重新登录"); return s.email;
  }
  private void cleanup() { long t = now(); challenges.entrySet().removeIf(e -> e.getValue().expires < t);
    otps.entrySet().removeIf(e -> e.getValue().expires < t); sessions.entrySet().removeIf(e -> e.getValue().expires < t); }

  /**
   * A request without an Origin header is allowed. Otherwise the origin must match, as an exact
   * string, the loopback address on the API port or an entry in the comma-separated environment
   * list, which is re-read on every call. Any parse failure yields false.
   */
  private boolean allowOrigin(String origin) {
    if (origin == null) return true;
    try {
      // Rejects malformed origins by throwing
      URI.create(origin).getHost();
      boolean configured = origin.equals("http://127.0.0.1:" + cfg.port) || origin.equals("http://localhost:" + cfg.port);
      return configured || Arrays.asList(Config.env("NORLEZO_ALLOWED_ORIGINS", "").split(",")).contains(origin);
    } catch (Exception e) { return false; }
  }
  private void headers(HttpExchange x) {
    x.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
    x.getResponseHeaders().set("Referrer-Policy", "no-referrer");
    x.getResponseHeaders().set("Cache-Control", "no-store");
  }
  private static void send(HttpExchange x, int status, String type, byte[] b) throws IOException {
    x.getResponseHeaders().set("Content-Type", type); x.sendResponseHeaders(status, b.length);
    try (OutputStream o = x.getResponseBody()) { o.write(b); }
  }
  private static void json(HttpExchange x, int status, Object value) throws IOException {
    send(x, status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
  }
  private static String email(Map<String, Object> in) {
    String e = Json.string(in, "email", "").trim().toLowerCase(Locale.ROOT);
    // Trimming and lower-casing happen before validation, so the code and rate-limit keys for one
    // address match whatever case the client sent.
    require(e.length() <= 254 && e.matches("[a-z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-z0-9-]+(?:\\.[a-z0-9-]+)+"), "请输入有效邮箱");
    return e;
  }

  private void handle(HttpExchange x) throws IOException {
    headers(x);
    try {
      String path = x.getRequestURI().getPath(); String method = x.getRequestMethod(); String origin = x.getRequestHeaders().getFirst("Origin");
      // Outside `/api/`, only GET `/` answers, and it returns a fixed JSON description.
      if (!path.startsWith("/api/")) {
        if (!method.equals("GET")) throw new Problem(405, "不支持此请求");
        if (path.equals("/")) { json(x, 200, Map.of("application", "Norlezo", "version", "1.0", "interface", "native",
            "message", "请使用 Norlezo Android 或 Windows 应用连接此服务")); return; }
        throw new Problem(404, "接口不存在，请使用原生应用");
      }
      if (!allowOrigin(origin)) throw new Problem(403, "来源未被管理员允许");
      // The origin is echoed only after it has passed `allowOrigin`. `Vary` keeps caches from
      // reusing the response for another origin.
      if (origin != null) { x.getResponseHeaders().set("Access-Control-Allow-Origin", origin); x.getResponseHeaders().set("Vary", "Origin"); }
      if (method.equals("OPTIONS")) { x.getResponseHeaders().set("Access-Control-Allow-Methods", "GET,POST,DELETE,OPTIONS");
        x.getResponseHeaders().set("Access-Control-Allow-Headers", "Authorization,Content-Type,X-Filename"); x.sendResponseHeaders(204, -1); return; }
      // The sweep and the 600-per-minute per-IP limit apply to every API call except preflight.
      cleanup(); String ip = x.getRemoteAddress().getAddress().getHostAddress();
      rate("request:" + ip, 600, 60_000);
      if (path.equals("/api/config") && method.equals("GET")) { json(x, 200, Map.of("demo", cfg.demo, "ai", !cfg.aiKey.isBlank(),
          "mail", Mail.configured(), "maxFile", 10_485_760L, "siteBase", cfg.siteBase.isBlank() ? "http://127.0.0.1:" + cfg.sitePort : cfg.siteBase)); return; }
      // 30 captchas per minute per IP and at most 10000 pending challenges; each answer lives five
      // minutes.
      if (path.equals("/api/captcha") && method.equals("GET")) { rate("captcha:" + ip, 30, 60_000);
        if (challenges.size() > 10_000) throw new Problem(503, "服务繁忙"); String id = Store.id(); String answer = digits();
        challenges.put(id, new Challenge(answer, now() + 300_000));
        // Draws a 220×76 image: 20 random noise lines, then the six digits 33 px apart starting at
        // x=12, with baselines jittered between 45 and 56.
        BufferedImage image = new BufferedImage(220, 76, BufferedImage.TYPE_INT_RGB); Graphics2D g = image.createGraphics();
        g.setColor(new Color(20, 29, 46)); g.fillRect(0, 0, 220, 76);
        for (int i = 0; i < 20; i++) { g.setColor(new Color(50 + random.nextInt(100), 60 + random.nextInt(90), 100 + random.nextInt(100)));
          g.drawLine(random.nextInt(220), random.nextInt(76), random.nextInt(220), random.nextInt(76)); }
        g.setFont(new Font("SansSerif", Font.BOLD, 32));
        for (int i = 0; i < 6; i++) { g.setColor(new Color(180 + random.nextInt(76), 180 + random.nextInt(76), 220));
          g.drawString(answer.substring(i, i + 1), 12 + i * 33, 45 + random.nextInt(12)); }
        g.dispose(); ByteArrayOutputStream out = new ByteArrayOutputStream(); ImageIO.write(image, "png", out);
        json(x, 200, Map.of("id", id, "image", "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray()))); return; }
      if (path.equals("/api/send-code") && method.equals("POST")) { Map<String, Object> in = input(x); String mail = email(in);
        // The challenge is removed before it is checked, so each captcha works once even when the
        // answer is wrong.
        Challenge c = challenges.remove(Json.string(in, "captchaId", "")); require(c != null && c.expires >= now() && c.answer.equals(Json.string(in, "captcha", "")), "图形验证码错误或已过期，请刷新后重试");
        // These limits come after the captcha check, so only a correct captcha uses up the mail
        // quota: one code per address per minute, ten per IP per hour.
        rate("mail:" + mail, 1, 60_000); rate("mailip:" + ip, 10, 3_600_000);
        if (!cfg.demo && !Mail.configured()) throw new Problem(503, "管理员尚未配置邮件服务"); String code = digits();
        // A code is stored only after mailing succeeds; on a send failure the client gets 502 and
        // no code exists. In demo mode nothing is mailed.
        if (!cfg.demo) { try { Mail.send(mail, code); } catch (Exception e) { throw new Problem(502, "邮件发送失败，请联系管理员检查 SMTP 配置"); } }
        // The code lasts ten minutes. `put` replaces any earlier code for the address and resets
        // its attempt count.
        otps.put(mail, new Otp(code, now() + 600_000, 0)); Map<String, Object> result = new LinkedHashMap<>(); result.put("ok", true);
        if (cfg.demo) result.put("demoCode", code); json(x, 200, result); return; }
      if (path.equals("/api/login") && method.equals("POST")) { Map<String, Object> in = input(x); String mail = email(in); String code = Json.string(in, "code", "");
        rate("login:" + ip, 30, 60_000); boolean[] ok = {false};
        // Runs atomically per address. An expired code, or one already at five attempts, is
        // removed; a match is removed, making it single-use, and sets the flag. Any other guess
        // stores attempts+1. Trace: five wrong guesses raise attempts from 0 to 5, and the sixth
        // call removes the code even if it is correct. The one-element array lets the lambda
        // report success.
        otps.computeIfPresent(mail, (k, v) -> { if (v.expires < now() || v.attempts >= 5) return null; if (v.code.equals(code)) { ok[0] = true; return null; } return new Otp(v.code, v.expires, v.attempts + 1); });
        if (!ok[0]) throw new Problem(401, "邮箱验证码错误或已失效"); if (sessions.size() > 20_000) throw new Problem(503, "服务繁忙");
        // 32 random bytes in unpadded URL-safe Base64 give a 43-character token; the session lasts
        // seven days.
        byte[] raw = new byte[32]; random.nextBytes(raw); String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        sessions.put(token, new Session(mail, now() + 604_800_000L)); json(x, 200, Map.of("token", token, "email", mail)); return; }
      // Every route below needs a live session, and the session's email is passed to the store as
      // the owner.
      String user = auth(x);
      if (path.equals("/api/logout") && method.equals("POST")) { sessions.remove(x.getRequestHeaders().getFirst("Authorization").substring(7)); json(x, 200, Map.of("ok", true)); return; }
      if (path.equals("/api/state") && method.equals("GET")) { json(x, 200, store.state(user)); return; }
      if (path.equals("/api/projects") && method.equals("POST")) { json(x, 200, store.project(user, input(x))); return; }
      if (path.equals("/api/files") && method.equals("POST")) { String name = x.getRequestHeaders().getFirst("X-Filename"); require(name != null, "缺少文件名");
        json(x, 200, store.upload(user, URLDecoder.decode(name, StandardCharsets.UTF_8), body(x, 10_485_760))); return; }
      // `substring(11)` drops "/api/files/", leaving the 32-hex id the pattern already checked.
      if (path.matches("/api/files/[a-f0-9]{32}") && method.equals("GET")) { byte[] file = store.download(user, path.substring(11)); x.getResponseHeaders().set("Content-Disposition", "attachment");
        send(x, 200, "application/octet-stream", file); return; }
      // Splitting "/api/kind/id" gives ["", "api", kind, id], so `p[2]` is the kind and `p[3]` the
      // id.
      if (method.equals("DELETE") && path.matches("/api/(projects|files|sites)/[a-f0-9]{32}")) { String[] p = path.split("/"); store.delete(user, p[2], p[3]); json(x, 200, Map.of("ok", true)); return; }
      if (path.equals("/api/sites") && method.equals("POST")) { json(x, 200, store.publish(user, Json.string(input(x), "projectId", ""))); return; }
      // 20 AI calls per hour per user email, counted before the prompt is validated.
      if (path.equals("/api/ai") && method.equals("POST")) { rate("ai:" + user, 20, 3_600_000); Map<String, Object> in = input(x); String prompt = Json.string(in, "prompt", "");
        require(!prompt.isBlank() && prompt.length() <= 12_000, "需求需要 1–12000 个字符");
        if (cfg.aiKey.isBlank()) throw new Problem(503, "尚未配置 AI 服务。请由管理员设置模型 API 地址和密钥。");
        URI endpoint = URI.create(cfg.aiBase.replaceAll("/+$", "") + "/chat/completions");
        require("https".equals(endpoint.getScheme()) || ("http".equals(endpoint.getScheme()) && Set.of("127.0.0.1","localhost").contains(endpoint.getHost())), "AI 地址必须使用 HTTPS，或指向本机模型");
        String current = Json.string(in, "code", ""); require(current.length() < 100_000, "当前代码过长，请缩小后重试");
        Map<String, Object> payload = Map.of("model", cfg.aiModel, "max_tokens", 4096, "messages", List.of(
          Map.of("role", "system", "content", "You are a coding assistant. Return only the complete requested source code, no Markdown fences. Do not claim code was executed. For HTML make a self-contained responsive page."),
          Map.of("role", "user", "content", "Language: " + Json.string(in, "language", "html") + "\nRequest: " + prompt + "\nExisting code:\n" + current)));
        HttpRequest request = HttpRequest.newBuilder(endpoint).timeout(Duration.ofSeconds(90)).header("Authorization", "Bearer " + cfg.aiKey)
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(Json.write(payload))).build();
        HttpResponse<InputStream> aiResponse = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // The body is read with the same one-past-the-limit check as requests, before the status
        // is examined.
        String responseText; try (InputStream stream = aiResponse.body()) { byte[] b = stream.readNBytes(1_100_001); if (b.length > 1_100_000) throw new Problem(502, "AI 响应过大"); responseText = new String(b, StandardCharsets.UTF_8); }
        if (aiResponse.statusCode() != 200) throw new Problem(502, "AI 服务返回错误 " + aiResponse.statusCode() + "，请检查模型、密钥和额度");
        // Expects the OpenAI-style shape choices[0].message.content. Any missing key, wrong type
        // or empty list falls to the generic handler below as a 502.
        try { Map<?, ?> result = Json.object(responseText); List<?> choices = (List<?>) result.get("choices"); Map<?, ?> choice = (Map<?, ?>) choices.get(0);
          String code = (String) ((Map<?, ?>) choice.get("message")).get("content"); require(code != null && !code.isBlank(), "模型没有返回代码");
          // `truncated` is true only when the model reports it stopped because of length.
          json(x, 200, Map.of("code", code, "truncated", "length".equals(choice.get("finish_reason")))); return; }
        catch (Problem p) { throw p; } catch (Exception e) { throw new Problem(502, "AI 响应格式无效"); } }
      // Reached by a valid session whose path and method match no route.
      throw new Problem(404, "接口不存在");
    } catch (Problem e) { json(x, e.status, Map.of("error", e.getMessage())); }
    catch (IllegalArgumentException e) { json(x, 400, Map.of("error", e.getMessage() == null ? "输入无效" : e.getMessage())); }
    catch (Exception e) { System.err.println("Request failed: " + e.getClass().getSimpleName()); json(x, 500, Map.of("error", "服务器处理失败，请查看服务端状态")); }
    finally { x.close(); }
  }

  /**
   * Serves only GET on "/" followed by 32 lowercase hex characters, with an optional trailing
   * slash. Any other error also maps to 404, so a missing site looks like a bad address.
   */
  private void hosted(HttpExchange x) throws IOException {
    headers(x);
    try { if (!x.getRequestMethod().equals("GET")) throw new Problem(405, "只支持 GET");
      String path = x.getRequestURI().getPath(); if (!path.matches("/[a-f0-9]{32}/?")) throw new Problem(404, "网站不存在");
      // The sandbox lets the page run inline scripts and forms, but the policy blocks all network
      // connections, base URL changes and form submission.
      x.getResponseHeaders().set("Content-Security-Policy", "sandbox allow-scripts allow-forms; default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; img-src data: https:; font-src data:; connect-src 'none'; base-uri 'none'; form-action 'none'");
      // Index 1 of the split path is the site id, with or without the trailing slash.
      send(x, 200, "text/html; charset=utf-8", store.site(path.split("/")[1]));
    } catch (Problem e) { send(x, e.status, "text/plain; charset=utf-8", e.getMessage().getBytes(StandardCharsets.UTF_8)); }
    catch (Exception e) { send(x, 404, "text/plain; charset=utf-8", "网站不存在".getBytes(StandardCharsets.UTF_8)); }
    finally { x.close(); }
  }
}
