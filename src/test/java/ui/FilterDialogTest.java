/*
 * Drives FilterDialog's widgets without a user: key events around a text change play typing, a
 * Selection event plays ticking clear, and OK is pressed from a queued task once open() blocks.
 * Each test builds a fresh parent shell and dialog; tearDown disposes the parent, which disposes
 * the dialog's shell with it.
 */
package ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

public class FilterDialogTest {
  private final Shell parent = new Shell(Display.getDefault());
  private final FilterDialog dialog = new FilterDialog(parent);
  private final String placeholder = dialog.messages.getString("FilterDlgTxtFileTypeInit");

  @After
  public void tearDown() {
    parent.dispose();
  }

  /** Types text as a key press and release: the adapter sees the text before and after. */
  private void type(final String text) {
    // KeyDown fires before the text changes and KeyUp after it, so the key listener sees both
    // states.
    dialog.filterText.notifyListeners(SWT.KeyDown, new Event());
    dialog.filterText.setText(dialog.filterText.getText() + text);
    dialog.filterText.notifyListeners(SWT.KeyUp, new Event());
  }

  @Test
  public void keepsPlaceholderAnyAndClearInStep() {
    assertEquals(placeholder, dialog.filterText.getText());
    assertEquals(Display.getDefault().getSystemColor(SWT.COLOR_GRAY),
        dialog.filterText.getForeground());

    type("csv");
    assertEquals("csv", dialog.filterText.getText());
    assertTrue(dialog.anyCheck.getSelection());
    assertTrue(dialog.clearCheck.getSelection());

    // emptied with a file type ticked: clear stays; with none ticked: clear goes
    dialog.fileTypeButton12.setSelection(true);
    // Emptied first, then an empty key press makes the listener react to the empty text.
    dialog.filterText.setText("");
    type("");
    assertFalse(dialog.anyCheck.getSelection());
    assertTrue(dialog.clearCheck.getSelection());
    dialog.fileTypeButton12.setSelection(false);
    type("");
    assertFalse(dialog.clearCheck.getSelection());
  }

  @Test
  public void clearResetsEveryCheckAndThePlaceholder() {
    type("csv");
    dialog.fileTypeButton1.setSelection(true);
    dialog.clearCheck.notifyListeners(SWT.Selection, new Event());
    assertFalse(dialog.fileTypeButton1.getSelection());
    assertFalse(dialog.anyCheck.getSelection());
    assertFalse(dialog.clearCheck.getSelection());
    assertEquals(placeholder, dialog.filterText.getText());
  }

  @Test
  public void returnsTickedAndTypedTypesOnOk() {
    dialog.fileTypeButton2.setSelection(true);
    type("csv, log");
    // Queued before open() so it runs inside the dialog's own event loop; OK is the only SWT.PUSH
    // child, the other buttons being checks.
    Display.getDefault().asyncExec(() -> {
      for (final Control control : dialog.filterText.getShell().getChildren()) {
        if ((control.getStyle() & SWT.PUSH) != 0) {
          control.notifyListeners(SWT.Selection, new Event());
        }
      }
    });
    // Ticked labels come first, then the typed ones split on commas and whitespace: "csv, log"
    // gives "csv" and "log".
    assertArrayEquals(new String[] {"pdf", "csv", "log"}, dialog.open());
  }
}
