package ui;

import org.eclipse.swt.custom.StyleRange;

/**
 * Sets the line sections separated by abstract lines and the highlighted text cached in styles.
 */
final class HighlightUpdater implements Runnable {
  private final PageViewer viewer;
  private final StringBuffer sb;
  private final StyleRange[] styles;

  HighlightUpdater(final PageViewer viewer, final StringBuffer sb, final StyleRange[] styles) {
    this.viewer = viewer;
    this.sb = sb;
    this.styles = styles;
  }

  @Override
  public final void run() {
    // Runs on the UI thread; text is set first since the style ranges refer to offsets within it.
    viewer.setText(sb.toString());
    viewer.setStyleRanges(styles);
  }
}
