package ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

final class ContextMenuListener implements Listener {
  @Override
  public final void handleEvent(final Event event) {
    // Builds a fresh popup for each event and disposes its shell once the popup hides and the chosen
    // item has run. Rename and delete appear only when the setting value is not "0", so delete may
    // stay null.
    final Shell shell = new Shell(event.display);
    final Menu menu = new Menu(shell, SWT.POP_UP);
    menu.addListener(SWT.Hide, e -> e.display.asyncExec(shell::dispose));
    MenuIds.addMenuItem(menu, MenuIds.OPEN);
    new MenuItem(menu, SWT.SEPARATOR);
    MenuIds.addMenuItem(menu, MenuIds.COPY);
    if (!"0".equals(MenuIds.settings.getValue())) {
      MenuIds.addMenuItem(menu, MenuIds.RENAME);
    }
    final MenuItem reveal = MenuIds.addMenuItem(menu, MenuIds.REVEAL);
    MenuItem delete = null;
    if (!"0".equals(MenuIds.settings.getValue())) {
      delete = MenuIds.addMenuItem(menu, MenuIds.DELETE);
    }
    new MenuItem(menu, SWT.SEPARATOR);
    MenuIds.addMenuItem(menu, MenuIds.PROPERTIES);
    new MenuItem(menu, SWT.SEPARATOR);
    MenuIds.addMenuItem(menu, MenuIds.REFRESH);
    new MenuItem(menu, SWT.SEPARATOR);
    MenuIds.addMenuItem(menu, MenuIds.CLOSE);
    menu.setVisible(true);
    // The active state enables delete and disables reveal; the inactive state does the opposite.
    if (MenuIds.state.isActive()) {
      if (delete != null) {
        delete.setEnabled(true);
      }
      reveal.setEnabled(false);
    } else {
      if (delete != null) {
        delete.setEnabled(false);
      }
      reveal.setEnabled(true);
    }
  }
}
