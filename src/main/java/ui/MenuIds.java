package ui;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;

import core.Settings;

/**
 * The context menu's ids, which are also the message keys of their labels, and their actions on
 * the file that is opened last.
 */
final class MenuIds {
  static final String OPEN = "Open";
  static final String COPY = "Copy";
  static final String RENAME = "Rename";
  static final String REVEAL = "Reveal";
  static final String DELETE = "Delete";
  static final String PROPERTIES = "Properties";
  static final String REFRESH = "Refresh";
  static final String CLOSE = "Close";
  /**
   * The setting that shows rename and delete.
   */
  static Settings settings;
  /**
   * Whether the viewer shows a file; it is the viewer's mode listener.
   */
  static final State state = new State();
  static PageViewer viewer;
  static FileActionListener fileActions;
  static File file;

  private MenuIds() {
  }

  /**
   * Active while the viewer's mode is other than 0.
   */
  static final class State implements ModeListener {
    private int mode;

    @Override
    public final void onModeChanged(final int mode) {
      this.mode = mode;
    }

    final boolean isActive() {
      return mode != 0;
    }
  }

  static MenuItem addMenuItem(final Menu menu, final String id) {
    final MenuItem item = new MenuItem(menu, SWT.PUSH);
    item.setText(viewer.messages.get(id));
    item.addListener(SWT.Selection, new MenuActionListener(id));
    return item;
  }

  static void onOpen() {
    viewer.openInEditor();
  }

  static void onCopy() {
    viewer.copy();
  }

  static void onRename() {
    fileActions.onRename(file);
  }

  static void onDelete() {
    fileActions.onDelete(file);
  }

  static void onReveal() {
    Program.launch(file.getAbsoluteFile().getParent());
  }

  static void onProperties() {
    final MessageBox box = new MessageBox(viewer.getShell(), SWT.ICON_INFORMATION | SWT.OK);
    box.setText(viewer.messages.get(PROPERTIES));
    box.setMessage(MessageFormat.format(viewer.messages.get("PropertiesText"),
        file.getAbsolutePath(), file.length(), new Date(file.lastModified())));
    box.open();
  }

  static void onRefresh() {
    fileActions.onOpen(file);
  }

  static void onClose() {
    viewer.clearText();
  }
}
