package app.norlezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class MailTest {
  @RegisterExtension static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP);
  @TempDir Path dir;

  @Test void mailedCodeSignsIn() throws Exception {
    try (TestServer s = new TestServer(dir, Map.of("NORLEZO_DEMO", "false", "NORLEZO_SMTP_HOST", "127.0.0.1",
        "NORLEZO_SMTP_PORT", String.valueOf(smtp.getSmtp().getPort())))) {
      var sent = s.sendCode("reader@example.com");
      assertEquals(200, sent.statusCode());
      assertFalse(Json.object(sent.body()).containsKey("demoCode"));
      assertTrue(smtp.waitForIncomingEmail(5000, 1));
      MimeMessage message = smtp.getReceivedMessages()[0];
      assertEquals("reader@example.com", message.getAllRecipients()[0].toString());
      Matcher code = Pattern.compile("\\b[0-9]{6}\\b").matcher((String) message.getContent());
      assertTrue(code.find());
      assertEquals(200, s.login("reader@example.com", code.group()).statusCode());
    }
  }

  @Test void withoutSmtpHostNoCodeIsSent() throws Exception {
    try (TestServer s = new TestServer(dir, Map.of("NORLEZO_DEMO", "false"))) {
      assertEquals(false, Json.object(s.call("GET", "/api/config", null, null).body()).get("mail"));
      assertEquals(503, s.sendCode("nohost@example.com").statusCode());
    }
  }

  @Test void failedDeliveryStoresNoCode() throws Exception {
    try (TestServer s = new TestServer(dir, Map.of("NORLEZO_DEMO", "false", "NORLEZO_SMTP_HOST", "127.0.0.1",
        "NORLEZO_SMTP_PORT", String.valueOf(TestServer.freePort())))) {
      assertEquals(502, s.sendCode("lost@example.com").statusCode());
      var otps = Server.class.getDeclaredField("otps"); otps.setAccessible(true);
      assertTrue(((Map<?, ?>) otps.get(s.server)).isEmpty());
    }
  }
}
