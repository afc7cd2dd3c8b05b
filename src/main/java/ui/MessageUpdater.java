/*
 * Runnable for Display.asyncExec that looks up a localized message by key in the editor's messages
 * and shows it as the target's whole text.
 */
package ui;

final class MessageUpdater implements Runnable {
  private PageViewer editor;
  private final PageViewer target;
  private final String i18nid;

  MessageUpdater(final PageViewer editor, final PageViewer target, final String i18nid) {
    this.editor = editor;
    this.target = target;
    this.i18nid = i18nid;
  }

  @Override
  public final void run() {
    final String message = editor.messages.get(i18nid);
    target.setText(message);
  }
}
