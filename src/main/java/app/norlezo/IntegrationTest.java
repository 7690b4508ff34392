/*
 * Runs the whole app end to end as a standalone program that exits on the first failed check. main
 * sets system properties, starts a Server on two free loopback ports and drives its HTTP API
 * through request(), which picks the body encoding, and obj(), which parses the JSON replies.
 * login() signs in through captcha and emailed code, reading the captcha answer out of the running
 * server. The checks depend on order: later requests reuse tokens, project and file ids and the
 * site id from earlier ones, and logout comes before the size-limit checks, which use the second
 * account.
 */
package app.norlezo;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

public final class IntegrationTest {
    /**
     * Counts passed checks only, since a failure throws before the increment, so the final total
     * printed equals the number of check calls made.
     */
    private static int checks = 0;
    private static HttpClient client = HttpClient.newHttpClient();
    /**
     * Assigned in main before any request; request() and login() resolve every path against it.
     */
    private static URI base;
    /**
     * Kept static so login() can read the live server's private challenge table by reflection.
     */
    private static Server server;

    /**
     * Throws AssertionError on the first false condition, which ends main; the try-with-resources
     * in main still closes the server.
     */
    private static void check(boolean condition, String name) {
        if (!condition) throw new AssertionError(name);
        System.out.println("PASS " + name);
        checks++;
    }

    /**
     * The body type picks the encoding: a byte[] becomes a raw upload, any other non-null value is
     * sent as JSON through Json.write, and null sends no body. A non-null token adds a Bearer
     * header.
     */
    private static HttpResponse<byte[]> request(String path, String method, String token, Object body) throws Exception {
        var builder = HttpRequest.newBuilder(base.resolve(path));
        if (token != null) builder.header("Authorization", "Bearer " + token);
        var publisher = HttpRequest.BodyPublishers.noBody();
        if (body instanceof byte[] bytes) {
            // Every upload carries the same filename no matter what the bytes are; URLEncoder
            // writes the space as '+', giving %E4%B8%AD%E6%96%87+hello.txt.
            builder.header("X-Filename", URLEncoder.encode("中文 hello.txt", StandardCharsets.UTF_8));
            publisher = HttpRequest.BodyPublishers.ofByteArray(bytes);
        } else if (body != null) {
            builder.header("Content-Type", "application/json");
            publisher = HttpRequest.BodyPublishers.ofString(Json.write(body));
        }
        // The body is read fully as bytes for every status, so callers can check error codes and
        // payloads alike.
        return client.send(builder.method(method, publisher).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Callers use this on success responses, so the body must decode as UTF-8 and parse as a JSON
     * object.
     */
    private static Map<String, Object> obj(HttpResponse<byte[]> response) {
        return Json.object(new String(response.body(), StandardCharsets.UTF_8));
    }

    /**
     * The calls must run in this order: the captcha is consumed by send-code, and the code it
     * returns is consumed by login; each is then tried a second time to show it works only once.
     */
    private static String login(String email) throws Exception {
        var challenge = obj(request("/api/captcha", "GET", null, null));
        var captchaId = (String) challenge.get("id");
        // Read the expected captcha answer from the server's private challenge table
        var challengesField = Server.class.getDeclaredField("challenges");
        challengesField.setAccessible(true);
        var challenges = (Map<?, ?>) challengesField.get(server);
        var internalChallenge = challenges.get(captchaId);
        // setAccessible lets the answer accessor run even if it is not accessible from this
        // package.
        var answerMethod = internalChallenge.getClass().getDeclaredMethod("answer");
        answerMethod.setAccessible(true);
        var answer = (String) answerMethod.invoke(internalChallenge);
        // The image arrives as a data URL, so the part after the first comma is the Base64 PNG
        // payload.
        var imageBytes = Base64.getDecoder().decode(((String) challenge.get("image")).split(",")[1]);
        check(ImageIO.read(new ByteArrayInputStream(imageBytes)).getWidth() == 220, "captcha PNG");

        var sent = request("/api/send-code", "POST", null,
                Map.of("email", email, "captchaId", captchaId, "captcha", answer));
        check(sent.statusCode() == 200, "email challenge " + email);
        // The six-digit code comes back in the response itself, so no mail delivery is needed.
        var code = (String) obj(sent).get("demoCode");
        check(code != null && code.matches("[0-9]{6}"), "explicit demo code");
        check(request("/api/send-code", "POST", null, Map.of("email", email, "captchaId", captchaId, "captcha", answer)).statusCode() == 400,
                "captcha cannot be reused");
        var login = request("/api/login", "POST", null, Map.of("email", email, "code", code));
        check(login.statusCode() == 200, "email login");
        check(request("/api/login", "POST", null, Map.of("email", email, "code", code)).statusCode() == 401,
                "OTP cannot be reused");
        return (String) obj(login).get("token");
    }

    public static void main(String[] args) throws Exception {
        int appPort;
        // The probe socket closes when the try block ends, leaving a free port number for the
        // server to bind.
        try (var probe = new ServerSocket(0)) { appPort = probe.getLocalPort(); }
        int sitePort;
        try (var probe = new ServerSocket(0)) { sitePort = probe.getLocalPort(); }
        // args[0] must name an existing directory; each run gets a fresh subdirectory in it.
        var data = Files.createTempDirectory(Path.of(args[0]), "integration-");
        // These are set before Config and Server are constructed below.
        System.setProperty("NORLEZO_DATA", data.toString());
        System.setProperty("NORLEZO_DEMO", "true");
        System.setProperty("NORLEZO_BIND", "127.0.0.1");
        System.setProperty("NORLEZO_PORT", Integer.toString(appPort));
        System.setProperty("NORLEZO_SITE_PORT", Integer.toString(sitePort));
        System.setProperty("NORLEZO_AI_KEY", "");
        base = URI.create("http://127.0.0.1:" + appPort);

        // Try-with-resources closes the server even when a check throws.
        try (var current = new Server(new Config())) {
            server = current;
            current.start();
            check(request("/", "GET", null, null).statusCode() == 200, "web UI bundled");
            check(request("/api/state", "GET", null, null).statusCode() == 401, "anonymous data access denied");
            var cors = HttpRequest.newBuilder(base.resolve("/api/config"))
                    .header("Origin", "https://untrusted.example").build();
            check(client.send(cors, HttpResponse.BodyHandlers.ofByteArray()).statusCode() == 403, "foreign origin rejected");

            // The id "missing" was never issued, so send-code must refuse it before any code is
            // created.
            check(request("/api/send-code", "POST", null, Map.of("email", "first@example.com", "captchaId", "missing", "captcha", "000000")).statusCode() == 400,
                    "invalid captcha rejected");
            var first = login("first@example.com");
            var second = login("second@example.com");

            // A mutable copy is needed because the Map.of result cannot take the id and version
            // added later.
            var project = new java.util.LinkedHashMap<String, Object>(Map.of("name", "中文网站", "language", "html", "code", "<!doctype html><h1>Hello 测试</h1>"));
            var saved = request("/api/projects", "POST", first, project);
            check(saved.statusCode() == 200, "save project");
            var projectId = (String) obj(saved).get("id");
            check(((java.util.List<?>) obj(request("/api/state", "GET", first, null)).get("projects")).size() == 1,
                    "second client sees saved project");
            check(((java.util.List<?>) obj(request("/api/state", "GET", second, null)).get("projects")).isEmpty(),
                    "account project isolation");

            // Version 0 gets a 409 because the test expects the first save to leave the stored
            // version at 1, so only version 1 succeeds.
            project.put("id", projectId);
            project.put("version", 0);
            check(request("/api/projects", "POST", first, project).statusCode() == 409,
                    "stale edits do not overwrite cloud version");
            project.put("version", 1);
            check(request("/api/projects", "POST", first, project).statusCode() == 200, "matching version saves");
            // A project owned by another account gets 404, the same answer as a project that does
            // not exist.
            check(request("/api/projects", "POST", second, project).statusCode() == 404,
                    "other account cannot edit project");

            var payload = "hello 中文 file".getBytes(StandardCharsets.UTF_8);
            var fileId = (String) obj(request("/api/files", "POST", first, payload)).get("id");
            check(Arrays.equals(payload, request("/api/files/" + fileId, "GET", first, null).body()),
                    "file round-trip");
            check(request("/api/files/" + fileId, "GET", second, null).statusCode() == 404, "account file isolation");
            check(request("/api/files/" + fileId, "DELETE", second, null).statusCode() == 404,
                    "other account cannot delete file");

            var siteId = (String) obj(request("/api/sites", "POST", first, Map.of("projectId", projectId))).get("id");
            var siteUrl = URI.create("http://127.0.0.1:" + sitePort + "/" + siteId + "/");
            var served = client.send(HttpRequest.newBuilder(siteUrl).build(), HttpResponse.BodyHandlers.ofString());
            check(served.statusCode() == 200 && served.body().contains("Hello 测试"), "published static website");
            check(served.headers().firstValue("Content-Security-Policy").orElse("").contains("sandbox allow-scripts"),
                    "hosted content sandbox");

            check(request("/api/ai", "POST", first, Map.of("prompt", "write code")).statusCode() == 503,
                    "unconfigured AI reported truthfully");
            check(request("/api/sites/" + siteId, "DELETE", first, null).statusCode() == 200, "unpublish website");
            check(client.send(HttpRequest.newBuilder(siteUrl).build(), HttpResponse.BodyHandlers.ofString()).statusCode() == 404,
                    "unpublished URL stops serving");
            check(request("/api/files/" + fileId, "DELETE", first, null).statusCode() == 200, "delete file");
            check(request("/api/files/" + fileId, "GET", first, null).statusCode() == 404, "deleted file unavailable");

            // A separate Store opened on the same directory, while the server is still running,
            // shows the project was written to disk.
            var reopened = new Store(data);
            check(((java.util.List<?>) reopened.state("first@example.com").get("projects")).size() == 1,
                    "saved projects persist to disk");
            check(request("/api/logout", "POST", first, null).statusCode() == 200, "logout");
            check(request("/api/state", "GET", first, null).statusCode() == 401, "logout invalidates token");

            // 1024 * 1024 + 1 gives 1,048,577 characters, one past 1 MiB; the second account is
            // used because the first has already logged out.
            check(request("/api/projects", "POST", second, Map.of("name", "large", "code", "x".repeat(1024 * 1024 + 1))).statusCode() == 413,
                    "project size limit");
            // 10 * 1024 * 1024 + 1 gives 10,485,761 zero bytes, one past 10 MiB.
            check(request("/api/files", "POST", second, new byte[10 * 1024 * 1024 + 1]).statusCode() == 413,
                    "file size limit");
            check(request("/api/projects/../../secret", "DELETE", second, null).statusCode() == 404,
                    "invalid identifier rejected");
            check(Json.write(Json.parse("{\"a\":[1,true,null,\"中文\"]}")).contains("中文"), "JSON Unicode round-trip");
        }
        // This line is reached only after every check has passed and the server has been closed.
        System.out.println("ALL " + checks + " CHECKS PASSED");
    }
}
