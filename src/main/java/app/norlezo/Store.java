/*
 * Keeps every account's projects, file records and published sites in one JSON file, `store.json`
 * in the data folder, shaped {owner: {"projects": [...], "files": [...], "sites": [...]}}, and each
 * upload's bytes in `files/<id>`. The file is read once when the Store opens and rewritten whole,
 * through a temporary file and a rename, before each change returns. Every method is synchronized,
 * so the server's threads see one consistent state. A record of another owner is answered as
 * missing, with 404.
 */
package app.norlezo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {
  private static final SecureRandom RANDOM = new SecureRandom();
  private final Path dir, file, files;
  private final Map<String, Object> data;

  public Store(Path dir) throws IOException {
    this.dir = dir; file = dir.resolve("store.json"); files = dir.resolve("files"); Files.createDirectories(dir);
    data = Files.exists(file) ? Json.object(Files.readString(file)) : new LinkedHashMap<>();
  }

  /**
   * 16 random bytes as 32 lowercase hex characters, the form the routes accept.
   */
  public static String id() { byte[] b = new byte[16]; RANDOM.nextBytes(b); return HexFormat.of().formatHex(b); }

  public synchronized Map<String, Object> state(String owner) {
    Map<String, Object> out = new LinkedHashMap<>(); out.put("email", owner);
    out.put("projects", copy(records(owner, "projects")));
    out.put("files", copy(records(owner, "files")));
    List<Map<String, Object>> sites = copy(records(owner, "sites")); sites.forEach(s -> s.remove("html")); out.put("sites", sites);
    out.put("used", used(owner)); return out;
  }

  /**
   * Without an id a new project starts at version 1. With one, the sent version must equal the
   * stored one, and the saved record gets the next version.
   */
  public synchronized Map<String, Object> project(String owner, Map<String, Object> input) throws IOException {
    String code = Json.string(input, "code", "");
    if (code.length() > 1_048_576) throw new Server.Problem(413, "代码超过 1 MB 限制");
    String id = Json.string(input, "id", ""); Map<String, Object> record;
    if (id.isEmpty()) { record = new LinkedHashMap<>(); record.put("id", id()); record.put("version", 0L); records(owner, "projects").add(record); }
    else { record = find(owner, "projects", id, "项目不存在");
      if (Json.number(input, "version", -1) != Json.number(record, "version", 0)) throw new Server.Problem(409, "项目已在其他设备更新，请刷新后再保存"); }
    record.put("name", Json.string(input, "name", "未命名项目")); record.put("language", Json.string(input, "language", "text"));
    record.put("code", code); record.put("version", Json.number(record, "version", 0) + 1);
    save(); return new LinkedHashMap<>(record);
  }

  public synchronized Map<String, Object> upload(String owner, String name, byte[] bytes) throws IOException {
    if (used(owner) + bytes.length > 104_857_600L) throw new Server.Problem(413, "网盘空间不足，每账号 100 MB");
    String id = id(); Files.createDirectories(files); Files.write(files.resolve(id), bytes);
    Map<String, Object> record = new LinkedHashMap<>(Map.of("id", id, "name", name, "size", (long) bytes.length));
    records(owner, "files").add(record); save(); return new LinkedHashMap<>(record);
  }

  public synchronized byte[] download(String owner, String id) throws IOException {
    find(owner, "files", id, "文件不存在"); return Files.readAllBytes(files.resolve(id));
  }

  public synchronized void delete(String owner, String kind, String id) throws IOException {
    records(owner, kind).remove(find(owner, kind, id, "内容不存在")); save();
    if (kind.equals("files")) Files.deleteIfExists(files.resolve(id));
  }

  /**
   * The site keeps a copy of the project's code as it stands now; later saves do not change it.
   */
  public synchronized Map<String, Object> publish(String owner, String projectId) throws IOException {
    Map<String, Object> project = find(owner, "projects", projectId, "项目不存在");
    Map<String, Object> site = new LinkedHashMap<>(Map.of("id", id(), "name", project.get("name"), "projectId", projectId));
    site.put("html", project.get("code")); records(owner, "sites").add(site); save();
    Map<String, Object> out = new LinkedHashMap<>(site); out.remove("html"); return out;
  }

  public synchronized byte[] site(String id) {
    for (String owner : data.keySet()) for (Map<String, Object> s : records(owner, "sites"))
      if (id.equals(s.get("id"))) return Json.string(s, "html", "").getBytes(StandardCharsets.UTF_8);
    throw new Server.Problem(404, "网站不存在");
  }

  @SuppressWarnings("unchecked") private List<Map<String, Object>> records(String owner, String kind) {
    Map<String, Object> account = (Map<String, Object>) data.computeIfAbsent(owner, k -> new LinkedHashMap<>());
    return (List<Map<String, Object>>) account.computeIfAbsent(kind, k -> new ArrayList<>());
  }
  private Map<String, Object> find(String owner, String kind, String id, String missing) {
    return records(owner, kind).stream().filter(r -> id.equals(r.get("id"))).findFirst().orElseThrow(() -> new Server.Problem(404, missing));
  }
  private static List<Map<String, Object>> copy(List<Map<String, Object>> rows) {
    List<Map<String, Object>> out = new ArrayList<>(); rows.forEach(r -> out.add(new LinkedHashMap<>(r))); return out;
  }
  private long used(String owner) { return records(owner, "files").stream().mapToLong(f -> Json.number(f, "size", 0)).sum(); }
  private void save() throws IOException {
    Path temp = dir.resolve("store.json.tmp"); Files.writeString(temp, Json.write(data));
    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }
}
