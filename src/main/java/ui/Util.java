package ui;

import java.util.Vector;

final class Util {
  /**
   * Marks keywords as a regular expression mode: the marker, an opening and a closing delimiter.
   */
  static final String REGEX_MODE = "#regex#";

  private Util() {
  }

  static void logError(final String message) {
    System.err.println(message);
  }

  /**
   * The external PDF viewer: the system property "viewer", else AcroRd32.exe.
   */
  static String getViewerPath() {
    return System.getProperty("viewer", "AcroRd32.exe");
  }

  /**
   * Groups the match lines into sections with contextLines around each match. Each section is
   * listed as its size, then its first line, its match lines and its last line. Example: matches 7
   * and 20, 3 context lines, 30 lines give [3, 4, 7, 10, 3, 17, 20, 23].
   */
  static Vector<Integer> selectLines(final int[] matchLines, final int contextLines,
      final int totalLines) {
    final Vector<Integer> result = new Vector<Integer>();
    final Vector<Integer> section = new Vector<Integer>();
    int last = 0;
    for (final int match : matchLines) {
      final int first = Math.max(1, match - contextLines);
      if (!section.isEmpty() && first > last + 1) {
        addSection(result, section, last);
      }
      if (section.isEmpty()) {
        section.add(first);
      }
      section.add(match);
      last = Math.min(totalLines, match + contextLines);
    }
    if (!section.isEmpty()) {
      addSection(result, section, last);
    }
    return result;
  }

  private static void addSection(final Vector<Integer> result, final Vector<Integer> section,
      final int last) {
    result.add(section.size() + 1);
    result.addAll(section);
    result.add(last);
    section.clear();
  }
}
