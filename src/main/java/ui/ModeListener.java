package ui;

/**
 * Listener to the viewer's mode changes.
 */
public interface ModeListener {
  public void onModeChanged(final int mode);
}
