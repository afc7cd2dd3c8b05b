/*
 * Runnable queued by PageViewer.reportProgress that replaces the target's text with the localized
 * processing message and a percentage.
 */
package ui;

final class ProgressUpdater implements Runnable {
  private PageViewer editor;
  private final float progress;
  private final PageViewer target;

  ProgressUpdater(final PageViewer editor, final float progress, final PageViewer target) {
    this.editor = editor;
    this.progress = progress;
    this.target = target;
  }

  @Override
  public final void run() {
    // Formats with two decimals and grouping, so 12.5 becomes (12.50%).
    final String progressInText = String.format("(%,.2f%%)", progress);
    final String text = editor.messages.get("processing");
    target.setText(text + progressInText);
  }
}
