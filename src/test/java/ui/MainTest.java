/*
 * Opens a real Main window on a four-line temporary file searched for "heart" and works it through
 * the viewer's context menu as a right-click would. rightClick sends a mouse-down at the line's
 * pixel row and catches the popup with a display filter; labels and choose then dispose the menu's
 * popup shell so the next right-click starts afresh. Renames, settings files and the viewer script
 * leave files in the temporary folder, which tearDown empties before deleting it.
 */
package ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ui.PageViewerTest.waitFor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import core.Settings;

public class MainTest {
  private final Display display = Display.getDefault();
  private final Messages messages = new Messages();
  private Path folder;
  private File file;
  private Main main;

  @Before
  public void setUp() throws Exception {
    folder = Files.createTempDirectory("main");
    file = Files.write(folder.resolve("notes.txt"),
        List.of("<<--Page1-->>", "a Heart", "<<--Page2-->>", "b")).toFile();
    main = new Main(display, file, "heart");
    // Rendering is posted back asynchronously, so setup waits until text appears.
    waitFor(() -> !main.viewer.getText().isEmpty());
  }

  @After
  public void tearDown() throws Exception {
    main.shell.dispose();
    // Files.delete fails on a non-empty folder, so every added file, such as renamed.txt or
    // viewer.sh, goes first.
    for (final File left : folder.toFile().listFiles()) {
      left.delete();
    }
    Files.delete(folder);
  }

  /** Right-clicks the viewer's line (0-based) and returns the context menu that it shows. */
  private Menu rightClick(final int line) throws InterruptedException {
    final Event down = new Event();
    // Button 3 and the line's pixel y reach the viewer before MenuDetect asks for the menu.
    down.button = 3;
    down.y = main.viewer.getLinePixel(line);
    main.viewer.notifyListeners(SWT.MouseDown, down);
    final Menu[] shown = new Menu[1];
    // Every Show event passes the display filter, so the popup is caught however the listener
    // builds it.
    final Listener filter = e -> shown[0] = (Menu) e.widget;
    display.addFilter(SWT.Show, filter);
    main.viewer.notifyListeners(SWT.MenuDetect, new Event());
    waitFor(() -> shown[0] != null);
    display.removeFilter(SWT.Show, filter);
    return shown[0];
  }

  /** Labels of the menu's items, a disabled one in brackets. */
  private static String[] labels(final Menu menu) {
    final List<String> labels = new ArrayList<String>();
    for (final MenuItem item : menu.getItems()) {
      if ((item.getStyle() & SWT.SEPARATOR) == 0) {
        labels.add(item.getEnabled() ? item.getText() : "[" + item.getText() + "]");
      }
    }
    menu.getShell().dispose();
    return labels.toArray(new String[0]);
  }

  private void choose(final Menu menu, final String id) throws InterruptedException {
    for (final MenuItem item : menu.getItems()) {
      // Ids are message keys, so items are found by their translated label.
      if (item.getText().equals(messages.get(id))) {
        item.notifyListeners(SWT.Selection, new Event());
      }
    }
    menu.getShell().dispose();
  }

  @Test
  public void opensTheFileWithItsHits() {
    assertEquals("1:  <<--Page1-->>", main.viewer.getText().split(System.lineSeparator())[0]);
    assertEquals("2", main.viewer.getMatches()[0].page);
    assertEquals(1, main.viewer.getMatches().length);
    // The third style range is expected to be the hit; getText's end index is inclusive, hence the
    // -1.
    final StyleRange hit = main.viewer.getStyleRanges()[2];
    assertEquals("Heart", main.viewer.getText(hit.start, hit.start + hit.length - 1));
  }

  @Test
  public void contextMenuFollowsSettingAndStateAndRefreshes() throws Exception {
    // With a file shown, Show in folder is expected disabled and every other item enabled, in this
    // order.
    assertArrayEquals(new String[] {"Open in viewer", "Copy", "Rename...", "[Show in folder]",
        "Delete", "Properties", "Refresh", "Close"}, labels(rightClick(0)));
    final Menu closed = rightClick(0);
    final Shell popup = closed.getShell();
    // Hiding a menu without choosing must dispose its popup shell.
    closed.setVisible(false);
    waitFor(popup::isDisposed);

    choose(rightClick(0), MenuIds.CLOSE);
    assertEquals("", main.viewer.getText());
    assertEquals(0, main.viewer.getMode());

    choose(rightClick(0), MenuIds.REFRESH);
    // Refresh reopens MenuIds.file, which Close did not forget.
    waitFor(() -> main.viewer.getText().contains("a Heart"));
    main.viewer.clearText();

    // "value=0" hides Rename and Delete; with the viewer cleared, Show in folder is now enabled.
    final Path hidden = Files.write(folder.resolve("hidden.properties"), List.of("value=0"));
    MenuIds.settings = new Settings(hidden);
    assertArrayEquals(new String[] {"Open in viewer", "Copy", "Show in folder", "Properties",
        "Refresh", "Close"}, labels(rightClick(0)));
  }

  @Test
  public void copiesAndOpensThePageOfTheClickedLine() throws Exception {
    final int start = main.viewer.getText().indexOf("a Heart");
    // Seven characters select exactly "a Heart".
    main.viewer.setSelection(start, start + 7);
    choose(rightClick(1), MenuIds.COPY);
    assertEquals("a Heart", new Clipboard(display).getContents(TextTransfer.getInstance()));

    final Path args = folder.resolve("args");
    // The script, set as the "viewer" property, writes its arguments to a file so the command line
    // built by Open can be read back.
    final Path viewer = Files.write(folder.resolve("viewer.sh"),
        List.of("#!/bin/sh", "echo \"$@\" > " + args));
    viewer.toFile().setExecutable(true);
    System.setProperty("viewer", viewer.toString());
    choose(rightClick(1), MenuIds.OPEN);
    waitFor(() -> args.toFile().length() > 0);
    // The clicked line is expected to open at page 2 of the file.
    assertEquals("/A page=2 " + file, Files.readString(args).trim());
  }

  @Test
  public void renamesAndDeletesTheFile() throws Exception {
    // Queued before the rename dialog exists, so it runs inside onRename's nested event loop,
    // fills in the new name and presses Enter.
    display.asyncExec(() -> {
      for (final Shell shell : display.getShells()) {
        for (final Control control : shell.getChildren()) {
          if (control instanceof Text && shell.getText().equals(messages.get(MenuIds.RENAME))) {
            ((Text) control).setText("renamed.txt");
            control.notifyListeners(SWT.DefaultSelection, new Event());
          }
        }
      }
    });
    final Menu menu = rightClick(1);
    // Emptied so the later wait sees the renamed file's fresh render, not the old text.
    main.viewer.setText("");
    choose(menu, MenuIds.RENAME);
    final File renamed = folder.resolve("renamed.txt").toFile();
    assertTrue(renamed.exists());
    assertFalse(file.exists());
    assertEquals(renamed.getPath(), main.viewer.getFilePath());
    waitFor(() -> main.viewer.getText().contains("a Heart"));

    // Delete acts on MenuIds.file, which the rename's onOpen set to the renamed file.
    choose(rightClick(1), MenuIds.DELETE);
    assertFalse(renamed.exists());
    assertEquals("", main.viewer.getText());
  }
}
