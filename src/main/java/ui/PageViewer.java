package ui;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import core.SearchAnalyzer;
import core.Settings;

/**
 * <ul>
 * Stores file contents in a list with lines and line numbers.
 * </ul>
 * <ul>
 * If in search mode, lines containing the search terms will be highlighted.
 * </ul>
 * <ul>
 * If in intext mode, the context view of the search result will be shown.
 * </ul>
 */
public final class PageViewer extends StyledText {
  /**
   * 1-based line last right-clicked; openInEditor clamps it into 1..lines.length before using it.
   */
  int currentLine = 1;
  /**
   * Stores file contents.
   */
  private String[] lines;
  /**
   * Caches the references of the search result.
   */
  private PageRef[] matches;
  /**
   * Stores the file path.
   */
  private String filePath;
  /**
   * Viewer mode.
   * <ul>
   * <li>0 - default mode.</li>
   * <li>1 - search result mode, used to show search result.</li>
   * <li>2 - text search mode, used to show text contents.</li>
   * <li>3 - text search mode, used to show context of search result.</li>
   * </ul>
   */
  private int mode;
  /**
   * Stores search keywords.
   */
  private String keywords;
  /**
   * Stores analyzer object.
   */
  private Analyzer analyzer;
  /**
   * To hold the locale specific messages
   */
  Messages messages;
  /**
   * Listener to mode change.
   */
  private ModeListener modeListener;
  /**
   * Stores user settings.
   */
  private Settings settings;
  /**
   * Index to the navigation result.
   */
  private int matchIndex = -1;
  /**
   * Line number color.
   */
  private Color lineNumberColor;
  /**
   * Background color to highlight the search term.
   */
  private Color highlightColor;
  /**
   * Whether lines are shown with their numbers.
   */
  private boolean lineNumbersEnabled = false;
  /**
   * Background colors.
   */
  private Color[] bgColors = new Color[9];
  /**
   * Customized font.
   */
  private Font customFont;

  /**
   * modeListener must be assigned before updateMode, which notifies it. The colors created below
   * are released in dispose.
   */
  public PageViewer(final Composite composite, final int style, final Messages messages,
      final Settings settings, final ModeListener modeListener) {
    super(composite, SWT.MULTI | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    this.settings = settings;
    this.addMouseListener(new RightClickAdapter(this));
    lineNumberColor = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
    highlightColor = Display.getDefault().getSystemColor(SWT.COLOR_YELLOW);
    this.messages = messages;
    this.modeListener = modeListener;
    matches = null;
    lines = null;
    filePath = "";
    mode = 0;
    updateMode(mode);
    // A stored height outside 6..50 falls back to the widget's current font height; setFontHeight
    // then saves whichever value is used.
    int height = this.settings.getFontHeight();
    if (height < 6 || height > 50) {
      height = this.getFontHeight();
    }
    this.setFontHeight(height);
    // Nine highlight colors; selectBackground picks one by index modulo 9.
    bgColors[0] = new Color(null, 196, 211, 230); // light blue
    bgColors[1] = new Color(null, 255, 254, 129); // yellow
    bgColors[2] = new Color(null, 128, 255, 0); // lawn green
    bgColors[3] = new Color(null, 254, 242, 0); // Star Commander Du
    bgColors[4] = new Color(null, 177, 255, 255); // Baby Blue Eyes
    bgColors[5] = new Color(null, 252, 224, 212); // Pig Pink
    bgColors[6] = new Color(null, 254, 203, 254); // Maxi Pink
    bgColors[7] = new Color(null, 199, 253, 252); // Pale Turquoise
    bgColors[8] = new Color(null, 222, 222, 222); // Silver
  }

  public final void setLineNumbersEnabled(final boolean enable) {
    lineNumbersEnabled = enable;
  }

  /**
   * Left empty so SWT allows StyledText to be subclassed; the default check throws for subclasses
   * outside SWT.
   */
  @Override
  protected final void checkSubclass() {
  }

  /**
   * customFont is always set by the constructor through setFontHeight. The gray and yellow system
   * colors are not disposed here because they belong to the display.
   */
  @Override
  public final void dispose() {
    if (!customFont.isDisposed()) {
      customFont.dispose();
    }
    for (final Color color : bgColors) {
      if (color != null && !color.isDisposed()) {
        color.dispose();
      }
    }
    super.dispose();
  }

  public final String getFilePath() {
    return filePath;
  }

  public final int getMode() {
    return mode;
  }

  /**
   * Only acts in mode 2 with lines loaded. It finds the page marker at or below the right-clicked
   * line and passes that page to the external viewer; with no marker below, page 1 is used.
   */
  public final void openInEditor() {
    if (null != lines && mode == 2) {
      System.out.println("current line" + currentLine);
      if (currentLine > lines.length) {
        currentLine = lines.length;
      }
      if (currentLine <= 0) {
        currentLine = 1;
      }
      // The localized Page_ text is inserted unescaped, so it is read as regex syntax. A marker
      // line is <<--, that text, digits, then -->>, with nothing else on the line.
      final String pattern = "^<<--" + messages.get("Page_") + "([0-9]+)-->>$";
      int page = 1;
      for (int i = currentLine - 1; i < lines.length; i++) {
        if (null != lines[i]) {
          final String match = lines[i].replaceAll(pattern, "$1");
          // replaceAll leaves a non-marker line unchanged; a marker line shrinks to its digits, so
          // a change in length signals a match.
          if (match.length() != lines[i].length()) {
            page = Integer.valueOf(match);
            break;
          }
        }
      }
      try {
        final String viewer = Util.getViewerPath();
        // The command is passed as an array so a file path containing spaces stays one argument.
        final String[] command = new String[] {viewer, "/A", "page=" + page, this.filePath};
        Runtime.getRuntime().exec(command);
      } catch (final Exception ex) {
        Util.logError(ex.getMessage());
      }
    }
  }

  /**
   * Builds a font from the current one with the new height and persists the height to settings on
   * every call.
   */
  public final void setFontHeight(final int height) {
    final FontData[] fontData = this.getFont().getFontData();
    fontData[0].setHeight(height);
    final Font oldFont = customFont;
    customFont = new Font(Display.getDefault(), fontData[0]);
    this.setFont(customFont);
    if (null != oldFont) {
      oldFont.dispose();
    }
    settings.setFontHeight(height);
    settings.save();
  }

  public final int getFontHeight() {
    final FontData[] fontData = this.getFont().getFontData();
    return fontData[0].getHeight();
  }

  /**
   * Modes 1 to 3 restart match navigation from before the first range; every mode change is
   * reported to the listener.
   */
  private void updateMode(final int mode) {
    if (mode == 2 || mode == 3 || mode == 1) {
      matchIndex = -1;
    }
    modeListener.onModeChanged(mode);
  }

  /**
   * Closes any previous analyzer before replacing it; highlightTokens needs a non-null analyzer.
   */
  public final void resetAnalyzer() {
    if (null != analyzer) {
      analyzer.close();
    }
    analyzer = new SearchAnalyzer();
  }

  public final void closeAnalyzer() {
    if (null != analyzer) {
      analyzer.close();
      analyzer = null;
    }
  }

  public final void setLines(final String[] lines) {
    this.lines = lines;
  }

  public final PageRef[] getMatches() {
    return matches;
  }

  /**
   * Checks if a line is listed in references to the matches.
   * 
   * @param line
   *          the line number to check
   * @return true if the line is listed in references to the matches.
   */
  private boolean isMatchLine(final int line) {
    // Each ref.page is parsed as an integer and compared with the 1-based line number; a
    // non-numeric page throws NumberFormatException.
    boolean matched = false;
    if (null == matches || matches.length == 0) {
      return matched;
    }
    for (final PageRef ref : matches) {
      if (Integer.valueOf(ref.page) == line) {
        matched = true;
        break;
      }
    }
    return matched;
  }

  /**
   * @param filePath
   *          the file to display
   * @param fileMatches
   *          the file contents which contain the search terms
   * @param keywords
   *          search terms
   */
  public final void showMatches(final String filePath, final PageRef[] fileMatches,
      final String keywords) {
    matches = null;
    this.lines = null;
    this.filePath = "";
    this.keywords = keywords;
    mode = 1;
    updateMode(mode);
    this.filePath = filePath;
    matches = fileMatches;
    final RenderThread thread = new RenderThread(this, 3, this.lineNumbersEnabled, null);
    thread.start();
  }

  /**
   * Posts a progress update on every step-th line through asyncExec, because rendering runs off
   * the UI thread. Example: line 200 of 800 with step 100 reports 25%.
   */
  private void reportProgress(final int currentLine, final int step, final int totalLines) {
    if (currentLine % step == 0) {
      Display.getDefault().asyncExec(
          new ProgressUpdater(this, ((float) currentLine / totalLines) * 100, this));
    }
  }

  final void renderLines() {
    // Expects at least one match. The last ref is taken to have the widest page string; page "120"
    // gives a number field of width 6.
    final String lastLineNumber = matches[matches.length - 1].page;
    final int numberWidth = lastLineNumber.length() + 3; // right align line numbers
    final StringBuffer sb = new StringBuffer();
    int i = 0;
    final ArrayList<StyleRange> ranges = new ArrayList<StyleRange>();
    int offset = 0;
    for (final PageRef ref : matches) {
      final String text = "%" + numberWidth + "s:  %s%s";
      final String line =
          String.format(text, ref.page, ref.text, System.getProperty("line.separator"));
      sb.append(line);
      // Each formatted line already holds its number prefix and is tokenized whole, so the prefix
      // width must not be added again. This leaves lineNumbersEnabled false afterwards, which
      // changes how previousMatch and nextMatch step.
      this.lineNumbersEnabled = false;
      highlightLine(ranges, offset, 0, line); // prepare the highlight data
      offset += line.length();
      reportProgress(++i, 100, matches.length);
    }
    final StyleRange[] styles = new StyleRange[ranges.size()];
    ranges.toArray(styles);
    // set styled text on UI thread
    Display.getDefault().asyncExec(new ContentUpdater(this, sb, styles));
  }

  public final void clearText() {
    this.setText("");
    mode = 0;
    updateMode(mode);
    matches = null;
    lines = null;
    filePath = "";
  }

  /**
   * This method creates a render thread to show the plain text content.
   */
  public final void loadPlainText(final boolean lineNumbersEnabled, final String keywords) {
    this.lineNumbersEnabled = lineNumbersEnabled;
    mode = 2;
    updateMode(mode);
    this.keywords = keywords;
    final RenderThread renderThread = new RenderThread(this, 4, this.lineNumbersEnabled, null);
    renderThread.start();
  }

  /**
   * Shows the search result list.
   * 
   * @param filePath
   *          File path.
   * @param fileMatches
   *          The locations of lines with search terms.
   */
  public final void showSearchResults(final String filePath, final PageRef[] fileMatches,
      final String[] lines, final String keywords) {
    // With no lines, nothing is rendered and the empty-file message is shown, but mode, matches
    // and path are still updated.
    mode = 2;
    updateMode(mode);
    this.keywords = keywords;
    matches = fileMatches;
    this.filePath = filePath;
    if (null == lines || lines.length == 0) {
      this.setText(messages.get("EmptyFileText"));
      return;
    }
    final RenderThread renderThread = new RenderThread(this, 1, this.lineNumbersEnabled, lines);
    renderThread.start();
  }

  /**
   * Shows the context view of the search result from the previous mode.<br>
   * This method starts a thread to render the selected range.
   * 
   * @param filePath
   *          File path.
   * @param fileMatches
   *          The locations of lines with search terms.
   * @param keywords
   *          Search terms.
   */
  public final void showContextResults(final String filePath, final PageRef[] fileMatches,
      final String[] lines, final String keywords) {
    // Unlike showSearchResults, empty lines return without touching the current text.
    mode = 3;
    updateMode(mode);
    this.keywords = keywords;
    matches = fileMatches;
    this.filePath = filePath;
    if (null == lines || lines.length == 0) {
      return;
    }
    final RenderThread renderThread = new RenderThread(this, 2, this.lineNumbersEnabled, lines);
    renderThread.start();
  }

  /**
   * Locate the selected page in the page list.
   * 
   * @param page
   *          the selected page input.
   * @return the flag to indicate whether the selected page is located in the list.
   */
  private static boolean containsLine(final int page, final int[] pages) {
    // Only interior entries are searched, because the first and last entries of a section are its
    // range bounds. Example: section [3, 5, 9, 12] renders lines 3 to 12 and marks only 5 and 9.
    boolean contained = false;
    for (int j = 1; j < pages.length - 1; j++) {
      if (pages[j] == page) {
        contained = true;
        break;
      }
    }
    return contained;
  }

  /**
   * Highlights text matching search terms.
   * 
   * @param keywords
   *          the search terms.
   */
  public final void showSearchHighlights(final String keywords) {
    mode = 3;
    updateMode(mode);
    this.keywords = keywords;
    final RenderThread renderThread = new RenderThread(this, 5, this.lineNumbersEnabled, null);
    renderThread.start();
  }

  /**
   * Only runs in modes 2 and 3. Any exception is logged, and the current text stays.
   */
  final void showSelectedRange() {
    try {
      Util.logError("call showSelectedTextRange()");
      if (mode != 2 && mode != 3) {
        return;
      }
      final String lastLineNumber = String.valueOf(lines.length);
      final int numberWidth = lastLineNumber.length(); // right align line numbers
      final int[] selMatches = new int[matches.length];
      int i = 0;
      for (final PageRef ref : matches) {
        selMatches[i] = Integer.valueOf(ref.page);
        i++;
      }
      // encompass first and last pages from the match list
      int contextLines = settings.getContextLines();
      // A stored value of -1 falls back to 5 context lines.
      if (-1 == contextLines) {
        contextLines = 5;
      }
      final Vector<Integer> vector = Util.selectLines(selMatches, contextLines, lines.length);
      final Integer[] lineArray = vector.toArray(new Integer[vector.size()]);
      int j = 0;
      int k = 0;
      // lineArray is read as a flat list: a section size, that many 1-based line numbers, then the
      // next size. Example: [2, 4, 9, 3, 20, 21, 25] gives sections [4, 9] and [20, 21, 25].
      int[] pageSection = new int[lineArray[0]];
      final StringBuffer sb = new StringBuffer();
      final ArrayList<StyleRange> ranges = new ArrayList<StyleRange>();
      int offset = 0;
      final String separator =
          messages.get("AbstractLine") + System.getProperty("line.separator");
      // offset advances by the separator length so style ranges stay aligned with sb.
      final int separatorLength = separator.length();
      // each section size is followed by its line numbers
      do {
        j++;
        if (k >= pageSection.length) {
          sb.append(separator);
          offset += separatorLength;
          for (int line = pageSection[0]; line <= pageSection[pageSection.length - 1]; line++) {
            final boolean contained = containsLine(line, pageSection);
            // Forced on so every context line gets its number prefix. It stays on after rendering,
            // so navigation then skips the gray line-number ranges.
            lineNumbersEnabled = true;
            offset = appendLine(numberWidth, line, offset, lines[line - 1], sb, ranges, contained);
          }
          pageSection = new int[lineArray[j]];
          k = 0;
        } else {
          pageSection[k] = lineArray[j];
          k++;
        }
        reportProgress(j, 100, lineArray.length);
      } while (j < (lineArray.length - 1));

      // A separator precedes each section, and one more closes the view.
      sb.append(separator);
      offset += separatorLength;
      // append the last section
      for (int line = pageSection[0]; line <= pageSection[pageSection.length - 1]; line++) {
        final boolean contained = containsLine(line, pageSection);
        lineNumbersEnabled = true;
        offset = appendLine(numberWidth, line, offset, lines[line - 1], sb, ranges, contained);
      }
      sb.append(separator);

      final StyleRange[] styles = new StyleRange[ranges.size()];
      ranges.toArray(styles);
      // set styled text on UI thread
      Display.getDefault().asyncExec(new HighlightUpdater(this, sb, styles));

    } catch (final Exception ex) {
      Util.logError(ex.getMessage());
    }
  }

  /**
   * Cycles through the nine colors; for example, bgid 10 selects index 1.
   */
  private void selectBackground(final int bgid) {
    final int id = bgid % bgColors.length;
    highlightColor = bgColors[id];
  }

  /**
   * With line numbers on, steps back past ranges without a background, which are the gray
   * line-number ranges; otherwise every range counts. Any exception shows the invalidchar message.
   */
  public final void previousMatch() {
    try {
      if (lineNumbersEnabled) {
        final StyleRange[] styles = this.getStyleRanges();
        if (null != styles && styles.length > 0) {
          do {
            matchIndex--;
          } while (matchIndex >= 0 && styles[matchIndex].background == null);
        }
      } else {
        matchIndex--;
      }
      showNavigationDialog();
    } catch (final Exception ex) {
      Util.logError(ex.getMessage());
      showMessage("invalidchar");
    }
  }

  /**
   * Mirror of previousMatch, stepping forward past ranges without a background.
   */
  public final void nextMatch() {
    try {
      if (lineNumbersEnabled) {
        final StyleRange[] styles = this.getStyleRanges();
        if (null != styles && styles.length > 0) {
          do {
            matchIndex++;
          } while (matchIndex < styles.length && styles[matchIndex].background == null);
        }
      } else {
        matchIndex++;
      }
      showNavigationDialog();
    } catch (final Exception ex) {
      Util.logError(ex.getMessage());
      showMessage("invalidchar");
    }
  }

  /**
   * An out-of-range index asks to wrap: below 0 offers to continue from the end, and past the end
   * offers to continue from the start. Cancel leaves the index just outside the range, at -1 or at
   * the length, so the next step reaches the nearest range. With no style ranges, nothing is
   * selected.
   */
  private void showNavigationDialog() {
    final StyleRange[] styles = this.getStyleRanges();
    if (null != styles && styles.length > 0) {
      if (matchIndex < styles.length) {
        if (matchIndex < 0) {
          final Shell shell = new Shell(Display.getDefault());
          final MessageBox dialog = new MessageBox(shell, SWT.ICON_INFORMATION
              | SWT.OK | SWT.CANCEL);
          dialog.setText(messages.get("Info"));
          dialog.setMessage(messages.get("StartofFile"));
          final int returnCode = dialog.open();
          shell.dispose();
          matchIndex = -1;
          if (SWT.OK == returnCode) {
            // Set one past the end so previousMatch steps onto the last range.
            matchIndex = styles.length;
            this.previousMatch();
          }
        } else {
          this.setSelection(styles[matchIndex].start, styles[matchIndex].start
              + styles[matchIndex].length);
        }
      } else {
        final Shell shell = new Shell(Display.getDefault());
        final MessageBox dialog = new MessageBox(shell, SWT.ICON_INFORMATION
            | SWT.OK | SWT.CANCEL);
        dialog.setText(messages.get("Info"));
        dialog.setMessage(messages.get("EndofFile"));
        final int returnCode = dialog.open();
        shell.dispose();
        matchIndex = styles.length;
        if (SWT.OK == returnCode) {
          // Set before the first so nextMatch steps onto the first range.
          matchIndex = -1;
          this.nextMatch();
        }
      }
    }
  }

  /**
   * Filters a phrase with search terms. Returns 0 for complete match; 1 for partial match, and -1
   * for keep searching.
   * 
   * @param phrase
   *          A phrase to be evaluated.
   * @param keywords
   *          Terms to evaluate the phrase.
   * @return 0 - when the phrase is identical to one of the terms; 1 - when the tail of a term
   *         matches the phrase; -1 - when no term ends with the phrase.
   */
  private static int matchPriority(final String phrase, final String[] keywords) {
    // An exact match ends the search; otherwise any term ending with the phrase gives 1. With the
    // term "steal my heart": "my heart" gives 1, "steal my heart" gives 0, "heart break" gives -1.
    final int NOMATCH = -1;
    final int MATCH = 1;
    final int EXACTMATCH = 0;
    int result = NOMATCH;
    for (final String term : keywords) {
      if (term.endsWith(phrase)) {
        result = MATCH;
        if (term.equals(phrase)) {
          result = EXACTMATCH;
          break;
        }
      }
    }
    return result;
  }

  private static void removeItems(final ArrayList<StyleRange> ranges, final int begin,
      final int end) {
    // Removes from the end downward so lower indexes stay valid; both bounds are inclusive.
    for (int i = end; i >= begin; i--) {
      ranges.remove(i);
    }
  }

  private static void mergeRanges(final ArrayList<StyleRange> ranges, final int begin,
      final int end) {
    // The first range is stretched to the end of the last and keeps its own style. Example: start
    // 10 length 5 and start 19 length 5 give start 10 length 14.
    final StyleRange range0 = ranges.get(begin);
    range0.length =
        ranges.get(end).start + ranges.get(end).length
            - range0.start;
    for (int i = end; i >= begin + 1; i--) { // leave one to retain the previous background
      ranges.remove(i);
    }
  }

  /**
   * Remove search terms which are part of the phrase tokens.
   * 
   * @param ranges
   *          Container of the search results.
   * @param keywords
   *          Search terms.
   * @param tokens
   *          <ul>
   *          <li>The collection of the tokens parsed from the phrase. Takes below phrase as a
   *          example: "steal my heart"</li>
   *          <li>steal</li>
   *          <li>my</li>
   *          <li>heart</li>
   *          </ul>
   */
  private void filterRanges(final ArrayList<StyleRange> ranges, final String[] keywords,
      final ArrayList<Token> tokens) {
    // ranges and tokens are index-aligned. The loop walks backwards, growing a group leftward from
    // end. An exact keyword merges the group. A keyword tail keeps growing only while the previous
    // token sits at the adjacent position. Anything else drops the group. Example: steal(0) my(1)
    // heart(2) with keyword "steal my heart" collapses into one range.
    int start = ranges.size();
    int end = start - 1;
    while (start-- > 0) {
      // Terms are joined with single spaces so the group compares against whole keywords.
      String phrase = "";
      for (int i = start; i <= end; i++) {
        if (phrase.isEmpty()) {
          phrase = tokens.get(i).term;
        } else {
          phrase += " " + tokens.get(i).term;
        }
      }
      final int priority = matchPriority(phrase, keywords);
      if (priority == 0) {
        // merge ranges[start] ~ ranges[end] into ranges[start].
        mergeRanges(ranges, start, end);
        end = start - 1;
      } else if (priority == -1) {
        // remove ranges[start] ~ ranges[end]
        removeItems(ranges, start, end);
        end = start - 1;
      } else {
        if (start - 1 >= 0) {
          if (tokens.get(start - 1).position + 1 != tokens.get(start).position) {
            // remove ranges[start] ~ ranges[end]
            removeItems(ranges, start, end);
            end = start - 1;
          }
        } else {
          // remove ranges[start] ~ ranges[end]
          removeItems(ranges, start, end);
        }
      }
    }
  }

  /**
   * Highlights tokens in a line.
   * 
   * @param terms
   *          Tokens to be highlighted
   * @param ranges
   *          Collector of the highlighted token locations.
   * @param offset
   *          Starting position of the line in the whole text.
   * @param lineNumberLength
   *          length of the line number string.
   * @param line
   *          Text to scan the tokens for highlighting.
   */
  private void highlightTokens(final Set<String> terms, final ArrayList<StyleRange> ranges,
      final int offset, final int lineNumberLength, final String line) throws IOException {
    // Positions count every token the analyzer emits, matched or not, so an unmatched word between
    // two matches breaks adjacency in filterRanges.
    final TokenStream stream = analyzer.tokenStream("field", new StringReader(line));
    final OffsetAttribute offsetAttribute = stream.addAttribute(OffsetAttribute.class);
    final CharTermAttribute charTermAttribute = stream.addAttribute(CharTermAttribute.class);
    stream.reset();
    final ArrayList<StyleRange> lineRanges = new ArrayList<StyleRange>();
    final ArrayList<Token> tokens = new ArrayList<Token>();
    int position = 0;
    while (stream.incrementToken()) {
      final int begin = offsetAttribute.startOffset();
      final int endpos = offsetAttribute.endOffset();
      final String termText = charTermAttribute.toString();
      int i = 0;
      // The counter follows HashSet iteration order, so a term's color depends on that order, not
      // on keyword order. Index 0 is reached only when the counter hits 9.
      for (final String term : terms) {
        i++;
        selectBackground(i);
        if (termText.equals(term)) {
          final StyleRange r = new StyleRange();
          // When numbers are shown, the prefix of lineNumberLength + 3 chars is skipped: the
          // number, a colon and two spaces.
          if (lineNumbersEnabled) {
            // add the line number length
            r.start = offset + begin + lineNumberLength + 3;
          } else {
            // the line number text part is turned off
            r.start = offset + begin;
          }
          r.length = endpos - begin;
          r.background = highlightColor;
          r.rise = 2;
          r.fontStyle = SWT.BOLD;
          r.underline = true;
          r.underlineStyle = SWT.UNDERLINE_SQUIGGLE;
          lineRanges.add(r);
          final Token token = new Token();
          token.term = term;
          token.position = position;
          tokens.add(token);
          break;
        }
      }
      position++;
    }
    stream.end();
    stream.close();
    // Keywords split on | are the phrases to keep; matched tokens that do not form one are
    // dropped.
    filterRanges(lineRanges, keywords.split("\\|"), tokens);
    ranges.addAll(lineRanges);
  }

  /**
   * Highlights phrases matched by certain pattern.
   * 
   * @param pattern
   *          Regular expressions to be highlighted
   * @param ranges
   *          Collector of the highlighted token locations.
   * @param offset
   *          Starting position of the line in the whole text.
   * @param lineNumberLength
   *          length of the line number string.
   * @param line
   *          Text to scan the tokens for highlighting.
   */
  private void highlightPattern(final String pattern, final ArrayList<StyleRange> ranges,
      final int offset, final int lineNumberLength, final String line) {
    // Case-insensitive and Unicode-aware; every match gets the first background color.
    final Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    final Matcher m = p.matcher(line);
    selectBackground(0);
    while (m.find()) {
      final StyleRange r = new StyleRange();
      if (lineNumbersEnabled) {
        // add the line number length
        r.start = offset + (lineNumberLength + 3) + m.start();
      } else {
        // the line number text part is turned off
        r.start = offset + m.start();
      }
      r.length = m.end() - m.start();
      r.background = highlightColor;
      ranges.add(r);
    }
  }

  /**
   * Highlights text matching search terms.
   * 
   * @param ranges
   *          Container of the search results.
   * @param offset
   *          The offset of the line's occurance in the whole text.
   * @param lineNumberLength
   *          The length of the line number text.
   * @param line
   *          The current text line to match search terms.
   */
  private void highlightLine(final ArrayList<StyleRange> ranges, final int offset,
      final int lineNumberLength, final String line) {
    try {
      // patterns splits on | only; phrases splits on | and spaces, so multi-word keywords are
      // matched word by word and rejoined in filterRanges.
      final String[] patterns = keywords.split("\\|");
      final String[] phrases = keywords.split("\\|| ");
      final Set<String> terms = new HashSet<String>();
      // In regex mode the segments after the mode marker are an opening and a closing delimiter,
      // read as regex syntax. The pattern spans from an opening delimiter to the next closing one
      // with neither delimiter nor | between. Delimiters < and > give <[^<|>]*>, which matches
      // "<abc>".
      if (Util.REGEX_MODE.equals(patterns[0])) {
        // create the pattern to capture the regular expression text
        final String pattern =
            patterns[1] + "[^" + patterns[1] + "|" + patterns[2] + "]*" + patterns[2];
        highlightPattern(pattern, ranges, offset, lineNumberLength, line);
        return;
      }
      terms.addAll(Arrays.asList(phrases));
      highlightTokens(terms, ranges, offset, lineNumberLength, line);
    } catch (final PatternSyntaxException ex) {
      showMessage("invalidchar");
      Util.logError(ex.getMessage());
      throw ex;
    } catch (final Exception ex) {
      Util.logError(ex.getMessage());
    }
  }

  /**
   * Appends a line to text collector. Highlights the line when it matches search terms.
   * 
   * @param numberWidth
   *          The length of line numbers.
   * @param lineNumber
   *          The current line number.
   * @param offset
   *          Starting position of the line in the whole text.
   * @param line
   *          The current text line.
   * @param sb
   *          Text collector.
   * @param ranges
   *          Search results collector.
   * @param contained
   *          whether the line is to be highlighted.
   * @return the offset value of the next line.
   */
  private int appendLine(final int numberWidth, final int lineNumber, int offset,
      final String line, final StringBuffer sb, final ArrayList<StyleRange> ranges,
      final boolean contained) {
    // The prefix is numberWidth + 3 chars: the right-aligned number, a colon and two spaces. Its
    // range has only a foreground, which is how navigation tells it apart from highlights.
    if (lineNumbersEnabled) {
      // prepend the line number to the line
      final String text = "%" + numberWidth + "s:  ";
      sb.append(String.format(text, lineNumber));
      // show line number in gray color
      final StyleRange r = new StyleRange();
      r.start = offset;
      r.length = numberWidth + 3;
      r.foreground = lineNumberColor;
      ranges.add(r);
    }
    // Highlights are added after the prefix range so starts stay ascending, as setStyleRanges
    // requires.
    if (contained) {
      // handle match lines
      highlightLine(ranges, offset, numberWidth, line);
    }
    // Example: numberWidth 3, a 10-char line and a 1-char separator advance offset by 17.
    if (lineNumbersEnabled) {
      offset = offset + line.length() + numberWidth + 3
          + System.getProperty("line.separator").length();
    } else {
      offset = offset + line.length() + System.getProperty("line.separator").length();
    }
    sb.append(line);
    sb.append(System.getProperty("line.separator"));
    return offset;
  }

  /**
   * Shows the full text.
   */
  final void renderAll(final boolean lineNumbersEnabled) {
    // Highlights only lines listed in matches; null lines renders nothing. Progress is reported
    // every 500 lines. Any exception is logged, and the text is left as is.
    try {
      this.lineNumbersEnabled = lineNumbersEnabled;
      if (null == lines) {
        return;
      }
      final String lastLineNumber = String.valueOf(lines.length);
      final int numberWidth = lastLineNumber.length(); // right align line numbers
      final StringBuffer sb = new StringBuffer();
      int lineNumber = 0;
      int offset = 0;
      final ArrayList<StyleRange> ranges = new ArrayList<StyleRange>();
      for (int i = 0; i < lines.length; i++) {
        lineNumber++;
        final boolean contained = this.isMatchLine(lineNumber);
        offset =
            appendLine(numberWidth, lineNumber, offset, lines[lineNumber - 1], sb, ranges,
                contained);
        reportProgress(lineNumber, 500, lines.length);
      }
      final StyleRange[] styles = new StyleRange[ranges.size()];
      ranges.toArray(styles);
      Display.getDefault().asyncExec(new ResultUpdater(this, sb, styles));
    } catch (final Exception ex) {
      Util.logError(ex.getMessage());
    }
  }

  /**
   * Shows a short message.
   * 
   * @param i18nid
   *          the key of the I18N messages.
   */
  final void showMessage(final String i18nid) {
    // Posted to the UI thread so render threads can call it; the message replaces the whole text.
    Display.getDefault().asyncExec(new MessageUpdater(this, this, i18nid));
  }
}
