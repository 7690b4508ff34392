package app.norlezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreTest {
  @TempDir Path dir;

  @Test void eachAccountHoldsAtMost100MegabytesOfFiles() throws Exception {
    Store store = new Store(dir);
    store.upload("full@example.com", "big.bin", new byte[104_857_600]);
    assertEquals(413, assertThrows(Server.Problem.class, () -> store.upload("full@example.com", "one.bin", new byte[1])).status);
    store.upload("other@example.com", "one.bin", new byte[1]);
  }

  @Test void siteKeepsTheCodeItWasPublishedWith() throws Exception {
    Store store = new Store(dir);
    Map<String, Object> project = new HashMap<>(store.project("a@example.com", Map.of("name", "站点", "language", "html", "code", "<h1>第一版</h1>")));
    assertEquals(404, assertThrows(Server.Problem.class, () -> store.publish("b@example.com", (String) project.get("id"))).status);
    String site = (String) store.publish("a@example.com", (String) project.get("id")).get("id");
    project.put("code", "<h1>第二版</h1>");
    store.project("a@example.com", project);
    store.delete("a@example.com", "projects", (String) project.get("id"));
    assertEquals("<h1>第一版</h1>", new String(new Store(dir).site(site), StandardCharsets.UTF_8));
  }
}
