package ui;

import org.eclipse.swt.custom.StyleRange;

/**
 * Sets lines and highlighted text cached in styles.
 */
final class ResultUpdater implements Runnable {
  private final PageViewer self;
  private final StringBuffer sb;
  private final StyleRange[] styles;

  ResultUpdater(final PageViewer panel, final PageViewer self, final StringBuffer sb,
      final StyleRange[] styles) {
    this.self = self;
    this.sb = sb;
    this.styles = styles;
  }

  @Override
  public final void run() {
    // Same order as the other updaters: the text is replaced, then the ranges are applied to it.
    self.setText(sb.toString());
    self.setStyleRanges(styles);
  }
}
