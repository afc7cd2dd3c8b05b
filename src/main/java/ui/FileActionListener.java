/*
 * Callbacks that receive the file a user chose to open, delete or rename.
 */
package ui;

import java.io.File;

/**
 * Listener to file actions.
 */
public interface FileActionListener {
  public void onOpen(final File file);

  public void onDelete(final File file);

  public void onRename(final File file);
}
