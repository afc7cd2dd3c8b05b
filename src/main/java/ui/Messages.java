package ui;

import java.util.ResourceBundle;

/**
 * The locale specific messages of the resource bundle "messages".
 */
public final class Messages {
  private final ResourceBundle bundle = ResourceBundle.getBundle("messages");

  public final String get(final String key) {
    return bundle.getString(key);
  }
}
