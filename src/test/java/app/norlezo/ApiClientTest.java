package app.norlezo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiClientTest {
  @TempDir Path dir;

  @Test void acceptsHttpsOrPlainHttpToThisMachineOnly() {
    assertEquals("https://sync.example.com", new ApiClient("https://sync.example.com//").address());
    assertEquals("http://127.0.0.1:8080", new ApiClient("http://127.0.0.1:8080/").address());
    new ApiClient("http://localhost:8080");
    for (String bad : new String[]{"http://example.com", "ftp://x", "sync.example.com", "http://127.0.0.1.example.com"})
      assertThrows(IllegalArgumentException.class, () -> new ApiClient(bad), bad);
  }

  @Test void unauthorizedAnswerClearsTheToken() throws Exception {
    try (TestServer s = new TestServer(dir, Map.of())) {
      ApiClient client = new ApiClient(s.base);
      client.token("expired-token");
      assertTrue(client.loggedIn());
      assertEquals("请重新登录", assertThrows(IOException.class, () -> client.get("state")).getMessage());
      assertFalse(client.loggedIn());
    }
  }

  @Test void localWorkspaceKeepsProjectsAndFilesOnDisk() throws Exception {
    ApiClient local = ApiClient.local(dir);
    assertTrue(local.loggedIn() && local.isLocal());
    String project = (String) local.post("projects", Map.of("name", "离线", "language", "java", "code", "class A {}")).get("id");
    String file = (String) local.upload("笔记.txt", "内容".getBytes(StandardCharsets.UTF_8)).get("id");

    ApiClient reopened = ApiClient.local(dir);
    Map<String, Object> state = reopened.get("state");
    assertEquals("离线", ((Map<?, ?>) ((List<?>) state.get("projects")).get(0)).get("name"));
    assertArrayEquals("内容".getBytes(StandardCharsets.UTF_8), reopened.download(file));
    reopened.delete("projects/" + project);
    reopened.delete("files/" + file);
    state = ApiClient.local(dir).get("state");
    assertEquals(List.of(), state.get("projects"));
    assertEquals(0L, state.get("used"));
    assertThrows(IOException.class, () -> local.post("sites", Map.of("projectId", project)));
  }
}
