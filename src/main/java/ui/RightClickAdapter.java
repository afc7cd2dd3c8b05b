/*
 * Stores the right-clicked line, counted from 1, in the viewer's currentLine for openInEditor.
 */
package ui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * To update the variable currentLine when mouse right click.
 */
final class RightClickAdapter extends MouseAdapter {
  private PageViewer editor;

  RightClickAdapter(final PageViewer editor) {
    super();
    this.editor = editor;
  }

  @Override
  public final void mouseDown(final MouseEvent event) {
    if (event.button == 3) {
      // getLineIndex counts from 0 by y pixel, so a click on the first line stores 1.
      editor.currentLine = editor.getLineIndex(event.y) + 1;
    }
  }
}
