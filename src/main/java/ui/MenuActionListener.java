/*
 * Sends a menu item's selection to the MenuIds handler that matches the action string this
 * listener was built with.
 */
package ui;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class MenuActionListener implements Listener {
  private final String action;

  MenuActionListener(final String action) {
    this.action = action;
  }

  @Override
  public final void handleEvent(final Event event) {
    // Each test calls equals on a constant, so a null action matches nothing, and an unknown
    // action does nothing.
    if (MenuIds.CLOSE.equals(action)) {
      MenuIds.onClose();
    } else if (MenuIds.OPEN.equals(action)) {
      MenuIds.onOpen();
    } else if (MenuIds.DELETE.equals(action)) {
      MenuIds.onDelete();
    } else if (MenuIds.COPY.equals(action)) {
      MenuIds.onCopy();
    } else if (MenuIds.RENAME.equals(action)) {
      MenuIds.onRename();
    } else if (MenuIds.REVEAL.equals(action)) {
      MenuIds.onReveal();
    } else if (MenuIds.PROPERTIES.equals(action)) {
      MenuIds.onProperties();
    } else if (MenuIds.REFRESH.equals(action)) {
      MenuIds.onRefresh();
    }
  }
}
