/*
 * Builds the window, reads the given file and finds the lines holding any keyword word, then hands
 * file path, lines, matches and keywords to the viewer for whichever view the View menu picks.
 * onOpen is the single path that loads a file: Enter in the keywords box, the filter, rename and
 * the context menu's refresh (through MenuIds) all end there. The constructor fills MenuIds'
 * static fields before any context menu can appear, because those actions reach this window and
 * the viewer only through them.
 */
package ui;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import core.Settings;

/**
 * The program's window: a keywords box above the viewer of a text file, and a menu bar.
 */
public final class Main implements FileActionListener {
  /**
   * Package-private so MainTest can dispose the window and inspect the viewer.
   */
  final Shell shell;
  final PageViewer viewer;
  private final Messages messages = new Messages();
  private final Text keywordsBox;
  private final MenuItem lineNumbers;
  /**
   * The file shown, its lines, the keywords it was searched with and the lines that hold them.
   */
  private File file;
  private String[] lines = new String[0];
  private String keywords;
  private PageRef[] matches = new PageRef[0];

  Main(final Display display, final File file, final String keywords) {
    final Settings settings = new Settings(Paths.get("settings.properties"));
    shell = new Shell(display);
    shell.setText(messages.get("Title"));
    shell.setLayout(new GridLayout());
    keywordsBox = new Text(shell, SWT.SINGLE | SWT.BORDER);
    keywordsBox.setText(keywords);
    keywordsBox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    // Enter reruns the search on the shown file; the lambda reads the field this.file, not the
    // constructor's parameter, so it follows later renames and opens.
    keywordsBox.addListener(SWT.DefaultSelection, e -> onOpen(this.file));
    // MenuIds.state receives the viewer's mode changes, so MenuIds.State.isActive tells whether
    // the viewer's mode is non-zero.
    viewer = new PageViewer(shell, SWT.NONE, messages, settings, MenuIds.state);
    viewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    viewer.resetAnalyzer();
    shell.addListener(SWT.Dispose, e -> viewer.closeAnalyzer());
    // These statics must be set before the first MenuDetect, which the listener registered next
    // handles.
    MenuIds.settings = settings;
    MenuIds.viewer = viewer;
    MenuIds.fileActions = this;
    viewer.addListener(SWT.MenuDetect, new ContextMenuListener());

    final Menu bar = new Menu(shell, SWT.BAR);
    shell.setMenuBar(bar);
    final MenuItem view = new MenuItem(bar, SWT.CASCADE);
    view.setText(messages.get("View"));
    final Menu menu = new Menu(shell, SWT.DROP_DOWN);
    view.setMenu(menu);
    addItem(menu, "Matches", SWT.PUSH,
        e -> viewer.showMatches(this.file.getPath(), matches, this.keywords));
    addItem(menu, "Text", SWT.PUSH, e -> showText());
    addItem(menu, "Context", SWT.PUSH,
        e -> viewer.showContextResults(this.file.getPath(), matches, lines, this.keywords));
    addItem(menu, "Highlights", SWT.PUSH,
        e -> viewer.showSearchHighlights(keywordsBox.getText()));
    // Toggling re-renders with the keywords of the last open, not the box's current text.
    lineNumbers = addItem(menu, "LineNumbers", SWT.CHECK,
        e -> viewer.loadPlainText(((MenuItem) e.widget).getSelection(), this.keywords));
    lineNumbers.setSelection(true);
    addItem(menu, "LargerFont", SWT.PUSH, e -> viewer.setFontHeight(viewer.getFontHeight() + 2));
    addItem(menu, "SmallerFont", SWT.PUSH, e -> viewer.setFontHeight(viewer.getFontHeight() - 2));
    addItem(menu, "NextMatch", SWT.PUSH, e -> viewer.nextMatch());
    addItem(menu, "PreviousMatch", SWT.PUSH, e -> viewer.previousMatch());
    addItem(menu, "Filter", SWT.PUSH, e -> filter());
    // Loads and shows the file last, once every widget and menu exists.
    onOpen(file);
  }

  private MenuItem addItem(final Menu menu, final String key, final int style,
      final Listener listener) {
    final MenuItem item = new MenuItem(menu, style);
    item.setText(messages.get(key));
    item.addListener(SWT.Selection, listener);
    return item;
  }

  private void showText() {
    viewer.setLineNumbersEnabled(lineNumbers.getSelection());
    viewer.showSearchResults(file.getPath(), matches, lines, keywords);
  }

  /**
   * Clears the viewer when file types are chosen and the file's is not one of them.
   */
  private void filter() {
    // open blocks until the dialog closes; an empty array, from closing without OK or choosing
    // nothing, keeps the file shown.
    final String[] types = new FilterDialog(shell).open();
    final String name = file.getName();
    // Text after the last dot: "notes.TXT" gives "TXT"; with no dot lastIndexOf is -1, so the
    // whole name counts as the extension.
    final String extension = name.substring(name.lastIndexOf('.') + 1);
    boolean shown = types.length == 0;
    for (final String type : types) {
      // A leading dot is dropped and case ignored, so both ".txt" and "TXT" keep "notes.txt"
      // shown.
      shown |= type.replaceFirst("^\\.", "").equalsIgnoreCase(extension);
    }
    if (shown) {
      onOpen(file);
    } else {
      viewer.clearText();
    }
  }

  /**
   * Reads the file and shows it with the lines that hold a word of the keywords, ignoring case.
   */
  @Override
  public final void onOpen(final File file) {
    // Both file references are set before reading, so they point at this file even when reading
    // fails.
    this.file = file;
    MenuIds.file = file;
    keywords = keywordsBox.getText();
    try {
      lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).toArray(new String[0]);
    } catch (final IOException ex) {
      // An unreadable file is shown as having no lines.
      Util.logError(ex.getMessage());
      lines = new String[0];
    }
    final List<PageRef> found = new ArrayList<PageRef>();
    for (int i = 0; i < lines.length; i++) {
      // Both "|" and space split, so phrases break into words: "steal my heart" matches a line
      // holding any of the three; empty pieces from "||" or double spaces are skipped.
      for (final String word : keywords.toLowerCase().split("\\|| ")) {
        if (!word.isEmpty() && lines[i].toLowerCase().contains(word)) {
          // With keyword "heart", index 1 "a Heart" gives PageRef("2", "a Heart"); the break keeps
          // each line to one entry.
          found.add(new PageRef(String.valueOf(i + 1), lines[i]));
          break;
        }
      }
    }
    matches = found.toArray(new PageRef[0]);
    showText();
  }

  @Override
  public final void onDelete(final File file) {
    if (file.delete()) {
      viewer.clearText();
    }
  }

  /**
   * Asks for the new name; Enter renames the file and opens it, closing the dialog cancels.
   */
  @Override
  public final void onRename(final File file) {
    final Shell dialog = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    dialog.setText(messages.get(MenuIds.RENAME));
    dialog.setLayout(new GridLayout(2, false));
    new Label(dialog, SWT.NONE).setText(messages.get("RenameText"));
    final Text name = new Text(dialog, SWT.SINGLE | SWT.BORDER);
    name.setText(file.getName());
    name.setLayoutData(new GridData(300, SWT.DEFAULT));
    // One-element array so the Enter listener can hand the new file back to this method.
    final File[] renamed = new File[1];
    name.addListener(SWT.DefaultSelection, e -> {
      // The absolute path gives a parent folder even for a bare relative name.
      renamed[0] = new File(file.getAbsoluteFile().getParentFile(), name.getText());
      dialog.dispose();
    });
    dialog.pack();
    dialog.open();
    while (!dialog.isDisposed()) {
      if (!shell.getDisplay().readAndDispatch()) {
        shell.getDisplay().sleep();
      }
    }
    // Null when the dialog was closed without Enter; a failed rename leaves the view as it was.
    if (renamed[0] != null && file.renameTo(renamed[0])) {
      onOpen(renamed[0]);
    }
  }

  /**
   * Arguments: the text file, then the keywords: | between phrases, spaces between words.
   */
  public static void main(final String[] args) {
    final Display display = new Display();
    // args[0] is required; the empty default for keywords matches no line, since empty words are
    // skipped.
    final Main main = new Main(display, new File(args[0]), args.length > 1 ? args[1] : "");
    main.shell.setSize(900, 650);
    main.shell.open();
    while (!main.shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    display.dispose();
  }
}
