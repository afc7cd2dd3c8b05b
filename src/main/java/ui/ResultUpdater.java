/*
 * Runnable queued by PageViewer.renderAll that puts the full rendered text and its styles into the
 * viewer on the UI thread.
 */
package ui;

import org.eclipse.swt.custom.StyleRange;

/**
 * Sets lines and highlighted text cached in styles.
 */
final class ResultUpdater implements Runnable {
  private final PageViewer viewer;
  private final StringBuffer sb;
  private final StyleRange[] styles;

  ResultUpdater(final PageViewer viewer, final StringBuffer sb, final StyleRange[] styles) {
    this.viewer = viewer;
    this.sb = sb;
    this.styles = styles;
  }

  @Override
  public final void run() {
    // Text goes in first because setting it clears the old ranges, and the new ranges index into
    // it.
    viewer.setText(sb.toString());
    viewer.setStyleRanges(styles);
  }
}
