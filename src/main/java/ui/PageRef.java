package ui;

/**
 * A matching line: its 1-based line number as text, and the line itself.
 */
public final class PageRef {
  public String page;
  public String text;

  public PageRef(final String page, final String text) {
    this.page = page;
    this.text = text;
  }
}
