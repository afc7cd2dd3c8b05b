package ui;

/**
 * Renders the viewer's text off the UI thread; the viewer posts the result with asyncExec.
 */
final class RenderThread extends Thread {
  private final PageViewer viewer;
  private final int type;
  private final boolean lineNumbersEnabled;
  private final String[] lines;

  /**
   * @param type
   *          1 - the whole text of lines; 2 - the context of lines; 3 - the match list; 4 - the
   *          whole text of the lines already set; 5 - the context of the lines already set.
   * @param lines
   *          the file's lines.
   */
  RenderThread(final PageViewer viewer, final int type, final boolean lineNumbersEnabled,
      final String[] lines) {
    this.viewer = viewer;
    this.type = type;
    this.lineNumbersEnabled = lineNumbersEnabled;
    this.lines = lines;
  }

  @Override
  public final void run() {
    switch (type) {
      case 1:
        viewer.setLines(lines);
        viewer.renderAll(lineNumbersEnabled);
        break;
      case 2:
        viewer.setLines(lines);
        viewer.showSelectedRange();
        break;
      case 3:
        viewer.renderLines();
        break;
      case 4:
        viewer.renderAll(lineNumbersEnabled);
        break;
      case 5:
        viewer.showSelectedRange();
        break;
      default:
        break;
    }
  }
}
