/*
 * Applies text and style ranges that PageViewer.renderLines builds off the UI thread, run later
 * through Display.asyncExec.
 */
package ui;

import org.eclipse.swt.custom.StyleRange;

/**
 * update all lines of formatted text to the page viewer.
 */
final class ContentUpdater implements Runnable {
  private final PageViewer viewer;
  private final StringBuffer sb;
  private final StyleRange[] styles;

  ContentUpdater(final PageViewer viewer, final StringBuffer sb, final StyleRange[] styles) {
    this.viewer = viewer;
    this.sb = sb;
    this.styles = styles;
  }

  @Override
  public final void run() {
    // Text goes in first because setting it drops the old ranges, and the new ranges index into
    // this text.
    viewer.setText(sb.toString());
    viewer.setStyleRanges(styles);
  }
}
