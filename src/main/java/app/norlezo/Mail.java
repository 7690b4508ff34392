/*
 * Mails login codes through the SMTP server named by the NORLEZO_SMTP_* settings, read through
 * `Config.env` on each call. It logs in only when a user is set, and switches to STARTTLS when the
 * server offers it.
 */
package app.norlezo;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

public final class Mail {
  public static boolean configured() { return !Config.env("NORLEZO_SMTP_HOST", "").isBlank(); }

  public static void send(String to, String code) throws Exception {
    String user = Config.env("NORLEZO_SMTP_USER", ""), password = Config.env("NORLEZO_SMTP_PASSWORD", "");
    Properties props = new Properties();
    props.put("mail.smtp.host", Config.env("NORLEZO_SMTP_HOST", ""));
    props.put("mail.smtp.port", Config.env("NORLEZO_SMTP_PORT", "25"));
    props.put("mail.smtp.starttls.enable", "true");
    props.put("mail.smtp.auth", String.valueOf(!user.isBlank()));
    props.put("mail.smtp.connectiontimeout", "15000"); props.put("mail.smtp.timeout", "15000");
    Session session = Session.getInstance(props, user.isBlank() ? null : new Authenticator() {
      @Override protected PasswordAuthentication getPasswordAuthentication() { return new PasswordAuthentication(user, password); }
    });
    MimeMessage message = new MimeMessage(session);
    message.setFrom(new InternetAddress(Config.env("NORLEZO_MAIL_FROM", "norlezo@localhost")));
    message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
    message.setSubject("Norlezo 登录验证码", "UTF-8");
    message.setText("你的 Norlezo 登录验证码是 " + code + "，10 分钟内有效。如非本人操作，请忽略此邮件。", "UTF-8");
    // Quoted-printable keeps the ASCII code readable in the raw message, as an SMTP server's log shows it.
    message.setHeader("Content-Transfer-Encoding", "quoted-printable");
    Transport.send(message);
  }
}
