/*
 * The server's settings, each read once through `env` when a Config is made. A system property
 * of the same name wins over the environment, even when it is empty, so tests and IntegrationTest
 * can set values without touching the process environment.
 */
package app.norlezo;

import java.nio.file.Path;

public final class Config {
  final Path data = Path.of(env("NORLEZO_DATA", "data"));
  final String bind = env("NORLEZO_BIND", "127.0.0.1");
  final int port = Integer.parseInt(env("NORLEZO_PORT", "8080"));
  final int sitePort = Integer.parseInt(env("NORLEZO_SITE_PORT", "8081"));
  final boolean demo = Boolean.parseBoolean(env("NORLEZO_DEMO", "false"));
  final String aiKey = env("NORLEZO_AI_KEY", "");
  final String aiBase = env("NORLEZO_AI_BASE", "https://api.openai.com/v1");
  final String aiModel = env("NORLEZO_AI_MODEL", "gpt-4o-mini");
  final String siteBase = env("NORLEZO_SITE_BASE", "");

  public static String env(String name, String fallback) {
    String value = System.getProperty(name);
    if (value == null) value = System.getenv(name);
    return value == null ? fallback : value;
  }
}
