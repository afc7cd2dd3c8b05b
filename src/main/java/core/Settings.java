package core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The user's settings, kept in a properties file. An unset or unreadable number reads -1.
 */
public final class Settings {
  private final Path file;
  private final Properties properties = new Properties();

  /**
   * Loads the settings from the file when it exists.
   */
  public Settings(final Path file) {
    this.file = file;
    if (Files.exists(file)) {
      try (InputStream in = Files.newInputStream(file)) {
        properties.load(in);
      } catch (final IOException ex) {
        System.err.println(ex.getMessage());
      }
    }
  }

  private int getNumber(final String key) {
    try {
      return Integer.parseInt(properties.getProperty(key, "-1").trim());
    } catch (final NumberFormatException ex) {
      return -1;
    }
  }

  public int getFontHeight() {
    return getNumber("fontHeight");
  }

  public void setFontHeight(final int height) {
    properties.setProperty("fontHeight", String.valueOf(height));
  }

  public int getContextLines() {
    return getNumber("contextLines");
  }

  /**
   * The setting that shows rename and delete in the context menu unless it is "0"; null when unset.
   */
  public String getValue() {
    return properties.getProperty("value");
  }

  public void save() {
    try (OutputStream out = Files.newOutputStream(file)) {
      properties.store(out, null);
    } catch (final IOException ex) {
      System.err.println(ex.getMessage());
    }
  }
}
