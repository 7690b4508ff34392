package app.norlezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the desktop through its own methods; needs a display (the README runs the tests under xvfb-run). */
class NativeDesktopTest {
  @TempDir Path home;
  NativeDesktop desktop;
  String userHome;

  @BeforeEach void start() throws Exception {
    userHome = System.getProperty("user.home");
    System.setProperty("user.home", home.toString());
  }

  @AfterEach void stop() throws Exception {
    if (desktop != null) edt(() -> { desktop.disposed = true; desktop.refreshTimer.stop(); desktop.draftTimer.stop(); desktop.frame.dispose(); return null; });
    System.setProperty("user.home", userHome);
    System.clearProperty("NORLEZO_SERVER_URL");
  }

  static <T> T edt(Callable<T> job) throws Exception {
    AtomicReference<T> result = new AtomicReference<>(); AtomicReference<Exception> failure = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> { try { result.set(job.call()); } catch (Exception e) { failure.set(e); } });
    if (failure.get() != null) throw failure.get();
    return result.get();
  }

  /** Waits up to ten seconds for the window to show what the job expects. */
  static void until(Callable<Boolean> shown) throws Exception {
    for (long end = System.currentTimeMillis() + 10_000; !edt(shown); Thread.sleep(50))
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
  }

  NativeDesktop open() throws Exception {
    return desktop = edt(() -> { NativeDesktop d = new NativeDesktop(); d.start(); return d; });
  }

  void saveAs(String name) throws Exception {
    edt(() -> { desktop.name.setText(name); desktop.language.setSelectedItem("html"); desktop.code.setText("<h1>" + name + "</h1>"); desktop.saveProject(); return null; });
    until(() -> desktop.projects.size() == 1 && desktop.projects.get(0).toString().equals(name));
  }

  @Test void localProjectIsSavedInTheWorkspace() throws Exception {
    System.setProperty("NORLEZO_SERVER_URL", "");
    open();
    saveAs("本机项目");
    var saved = (List<?>) ApiClient.local(home.resolve("NorlezoApp").resolve("workspace")).get("state").get("projects");
    assertEquals("<h1>本机项目</h1>", ((Map<?, ?>) saved.get(0)).get("code"));
  }

  @Test void connectedDesktopSignsInAndSavesToTheServer() throws Exception {
    try (TestServer s = new TestServer(home.resolve("server"), Map.of())) {
      System.setProperty("NORLEZO_SERVER_URL", s.base);
      open();
      ApiClient api = desktop.api;
      Map<String, Object> captcha = api.get("captcha");
      String code = Json.string(api.post("send-code", Map.of("email", "desk@example.com", "captchaId", captcha.get("id"), "captcha", s.answer((String) captcha.get("id")))), "demoCode", "");
      String token = (String) api.post("login", Map.of("email", "desk@example.com", "code", code)).get("token");
      edt(() -> { api.token(token); desktop.generation++; desktop.refresh(); return null; });
      until(() -> desktop.identity.getText().equals("desk@example.com"));
      saveAs("云端项目");
      var projects = (List<?>) Json.object(s.call("GET", "/api/state", token, null).body()).get("projects");
      assertTrue(projects.size() == 1 && ((Map<?, ?>) projects.get(0)).get("name").equals("云端项目"));
    }
  }
}
