package ui;

/**
 * A matched term and its position among the tokens of a line.
 */
final class Token {
  String term;
  int position;
}
