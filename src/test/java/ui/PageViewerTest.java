/*
 * Tests PageViewer alone in a plain shell: each test hands it lines, match references and
 * keywords, waits for the render thread's text to arrive, then checks the text, the highlighted
 * ranges and the modes it reported. Settings live in a temporary file that starts missing, so the
 * viewer begins from unset values, and modes::add records every mode change in order.
 * Util.selectLines is checked here as well.
 */
package ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import core.Settings;

public class PageViewerTest {
  private static final String NL = System.lineSeparator();
  private final Messages messages = new Messages();
  private final List<Integer> modes = new ArrayList<Integer>();
  private File settingsFile;
  private Shell shell;
  private PageViewer viewer;

  /**
   * Runs the display's events until done holds; render threads post their text with asyncExec.
   */
  static void waitFor(final BooleanSupplier done) throws InterruptedException {
    final Display display = Display.getDefault();
    // Ten seconds before the wait fails; events are dispatched meanwhile, since asyncExec results
    // only land while the display runs.
    final long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      if (!display.readAndDispatch()) {
        // Thread.sleep rather than display.sleep, so the deadline is checked even when no event
        // arrives.
        Thread.sleep(10);
      }
    }
  }

  @Before
  public void setUp() throws IOException {
    settingsFile = File.createTempFile("settings", ".properties");
    // Only the unique name is kept: the file is deleted so Settings starts from a missing file.
    settingsFile.delete();
    shell = new Shell(Display.getDefault());
    viewer = new PageViewer(shell, SWT.NONE, messages, new Settings(settingsFile.toPath()),
        modes::add);
    viewer.resetAnalyzer();
  }

  @After
  public void tearDown() {
    shell.dispose();
    settingsFile.delete();
  }

  private static PageRef[] refs(final String[] lines, final int... numbers) {
    final PageRef[] refs = new PageRef[numbers.length];
    for (int i = 0; i < numbers.length; i++) {
      // Numbers are 1-based: refs(lines, 1, 3) gives ("1", lines[0]) and ("3", lines[2]).
      refs[i] = new PageRef(String.valueOf(numbers[i]), lines[numbers[i] - 1]);
    }
    return refs;
  }

  /** The texts of the highlighted ranges, the gray line numbers left out. */
  private String[] highlights() {
    final List<String> texts = new ArrayList<String>();
    for (final StyleRange range : viewer.getStyleRanges()) {
      if (range.background != null) {
        texts.add(viewer.getText(range.start, range.start + range.length - 1));
      }
    }
    return texts.toArray(new String[0]);
  }

  private void showText(final String[] lines, final String keywords, final int... matches)
      throws InterruptedException {
    viewer.showSearchResults("a.txt", refs(lines, matches), lines, keywords);
    // Waits because the text arrives from a render thread.
    waitFor(() -> !viewer.getText().isEmpty());
  }

  @Test
  public void showsHitsOnEveryLineWithAndWithoutLineNumbers() throws InterruptedException {
    final String[] lines = {"a Heart", "b", "c heart d heart"};
    viewer.setLineNumbersEnabled(true);
    showText(lines, "heart", 1, 3);
    assertEquals("1:  a Heart" + NL + "2:  b" + NL + "3:  c heart d heart" + NL, viewer.getText());
    assertArrayEquals(new String[] {"Heart", "heart", "heart"}, highlights());
    // Showing search results is expected to report mode 0 and then 2.
    assertEquals(Arrays.asList(0, 2), modes);

    // Re-rendering without line numbers keeps the same three hits.
    viewer.loadPlainText(false, "heart");
    waitFor(() -> viewer.getText().startsWith("a"));
    assertArrayEquals(new String[] {"Heart", "heart", "heart"}, highlights());
  }

  @Test
  public void phraseKeywordsHighlightOnlyWholePhrases() throws InterruptedException {
    final String[] lines = {"steal my heart", "my heart", "steal it"};
    // Without "|" the keywords are one phrase, so "my heart" and "steal it" get no highlight
    // although they are passed as matches.
    showText(lines, "steal my heart", 1, 2, 3);
    assertArrayEquals(new String[] {"steal my heart"}, highlights());
  }

  @Test
  public void listsTheMatchingLines() throws InterruptedException {
    final String[] lines = {"a heart", "b", "c heart"};
    viewer.showMatches("a.txt", refs(lines, 1, 3), "heart");
    waitFor(() -> !viewer.getText().isEmpty());
    // Match list numbers are right-aligned to four columns.
    assertEquals("   1:  a heart" + NL + "   3:  c heart" + NL, viewer.getText());
    assertArrayEquals(new String[] {"heart", "heart"}, highlights());
    assertEquals(1, viewer.getMode());
  }

  @Test
  public void showsContextAndNewHighlights() throws InterruptedException {
    final String[] lines = new String[30];
    for (int i = 0; i < lines.length; i++) {
      lines[i] = "row " + (i + 1) + (i == 6 || i == 19 ? " hit" : "");
    }
    viewer.showContextResults("a.txt", refs(lines, 7, 20), lines, "hit");
    waitFor(() -> !viewer.getText().isEmpty());
    final String[] shown = viewer.getText().split(NL);
    // five lines around each match: 2 to 12 and 15 to 25, each section between separators
    assertEquals(25, shown.length);
    // Three separator lines plus the 22 rows 2 to 12 and 15 to 25 make the 25 lines, so the second
    // separator sits at index 12.
    assertEquals(messages.get("AbstractLine"), shown[0]);
    assertEquals(" 2:  row 2", shown[1]);
    assertEquals(" 7:  row 7 hit", shown[6]);
    assertEquals(messages.get("AbstractLine"), shown[12]);
    assertEquals("15:  row 15", shown[13]);
    assertArrayEquals(new String[] {"hit", "hit"}, highlights());

    viewer.showSearchHighlights("row");
    waitFor(() -> highlights().length > 0 && highlights()[0].equals("row"));
    assertArrayEquals(new String[] {"row", "row"}, highlights());
    // Context results report mode 3, and the new highlights report 3 again.
    assertEquals(Arrays.asList(0, 3, 3), modes);
  }

  @Test
  public void highlightsRegexAndReportsBadPatterns() throws InterruptedException {
    final String[] lines = {"a <b c> d <e>"};
    // Marker, then "<" as opening and ">" as closing delimiter: each span between them is
    // highlighted, delimiters included.
    showText(lines, Util.REGEX_MODE + "|<|>", 1);
    assertArrayEquals(new String[] {"<b c>", "<e>"}, highlights());

    viewer.setText("");
    // This pattern is expected to be rejected, leaving the invalidchar message as the whole text.
    showText(lines, Util.REGEX_MODE + "|(|d", 1);
    assertEquals(messages.get("invalidchar"), viewer.getText());
  }

  @Test
  public void showsEmptyFileText() {
    // With no lines the empty-file message is set at once, so no wait is needed.
    viewer.showSearchResults("a.txt", new PageRef[0], new String[0], "heart");
    assertEquals(messages.get("EmptyFileText"), viewer.getText());
  }

  @Test
  public void stepsThroughMatchesSkippingLineNumbers() throws InterruptedException {
    final String[] lines = {"a heart", "b", "c heart"};
    viewer.setLineNumbersEnabled(true);
    showText(lines, "heart", 1, 3);
    assertEquals(2, highlights().length);
    // The first step selects the first hit itself, past its line's number prefix.
    viewer.nextMatch();
    assertEquals("heart", viewer.getSelectionText());
    assertEquals(viewer.getText().indexOf("heart"), viewer.getSelection().x);
    viewer.nextMatch();
    assertEquals(viewer.getText().lastIndexOf("heart"), viewer.getSelection().x);
    viewer.previousMatch();
    assertEquals(viewer.getText().indexOf("heart"), viewer.getSelection().x);
  }

  /** Presses Escape once the wrap question, which blocks until answered, is open. */
  private static void cancelWrapQuestion() {
    final Display display = Display.getDefault();
    // The question blocks in its own event loop, which still runs timers, so the Escape posted
    // after 500 ms reaches it.
    display.timerExec(500, () -> {
      final Event key = new Event();
      key.type = SWT.KeyDown;
      key.keyCode = SWT.ESC;
      display.post(key);
      key.type = SWT.KeyUp;
      display.post(key);
    });
  }

  @Test
  public void cancelledWrapKeepsSteppingFromEitherEnd() throws InterruptedException {
    final String[] lines = {"a heart", "b", "c heart"};
    viewer.setLineNumbersEnabled(true);
    showText(lines, "heart", 1, 3);
    cancelWrapQuestion();
    // At the start, stepping back asks to wrap; once that is cancelled, the next step lands on the
    // first hit.
    viewer.previousMatch();
    viewer.nextMatch();
    assertEquals(viewer.getText().indexOf("heart"), viewer.getSelection().x);

    viewer.nextMatch();
    cancelWrapQuestion();
    viewer.nextMatch();
    cancelWrapQuestion();
    viewer.nextMatch();
    // After the cancelled wraps at the end, a step back from offset 0 is expected to reach the
    // last hit.
    viewer.setSelection(0);
    viewer.previousMatch();
    assertEquals(viewer.getText().lastIndexOf("heart"), viewer.getSelection().x);
  }

  @Test
  public void keepsFontHeightInSettings() {
    // The height is written to the settings file at once, so a fresh Settings and a new viewer
    // both read 14.
    viewer.setFontHeight(14);
    assertEquals(14, new Settings(settingsFile.toPath()).getFontHeight());
    final PageViewer next = new PageViewer(shell, SWT.NONE, messages,
        new Settings(settingsFile.toPath()), modes::add);
    assertEquals(14, next.getFontHeight());
  }

  @Test
  public void reportsProgressWhileRendering() throws InterruptedException {
    final String[] lines = new String[1000];
    Arrays.fill(lines, "x");
    final List<String> texts = new ArrayList<String>();
    viewer.addListener(SWT.Modify, e -> texts.add(viewer.getText()));
    // 1000 lines and no matches; the first Modify is expected to show the processing message at
    // 50%.
    showText(lines, "heart");
    waitFor(() -> viewer.getText().startsWith("x"));
    assertEquals(messages.get("processing") + "(50.00%)", texts.get(0));
  }

  @Test
  public void selectsSectionsAroundMatches() {
    // In the second case 2 gives rows 1 to 5 and 9 starts at 6, which is not past 5 + 1, so both
    // join: size 4, then 1, 2, 9 and the last row 10.
    assertEquals(Arrays.asList(3, 4, 7, 10, 3, 17, 20, 23), Util.selectLines(new int[] {7, 20}, 3, 30));
    // ranges that meet join, and the bounds stay within the file
    assertEquals(Arrays.asList(4, 1, 2, 9, 10), Util.selectLines(new int[] {2, 9}, 3, 10));
  }
}
