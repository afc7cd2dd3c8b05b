package ui;

import org.eclipse.swt.custom.StyleRange;

/**
 * Sets the line sections separated by abstract lines and the highlighted text cached in styles.
 */
final class HighlightUpdater implements Runnable {
  private final PageViewer self;
  private final StringBuffer sb;
  private final StyleRange[] styles;

  HighlightUpdater(final PageViewer panel, final PageViewer self, final StringBuffer sb,
      final StyleRange[] styles) {
    this.self = self;
    this.sb = sb;
    this.styles = styles;
  }

  @Override
  public final void run() {
    // Runs on the UI thread; text is set first since the style ranges refer to offsets within it.
    self.setText(sb.toString());
    self.setStyleRanges(styles);
  }
}
