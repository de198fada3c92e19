package ro.dalvetec.textsearch.io;

import java.io.Reader;

/**
 * Reads the text of a string builder without copying it to a string.
 */
public class StringBuilderReader extends Reader {

  /**
   * The text that is read.
   */
  private final StringBuilder sb;

  /**
   * The index of the next char to read.
   */
  private int idx = 0;

  /**
   * Constructor.
   *
   * @param sb The string builder to read.
   */
  public StringBuilderReader(StringBuilder sb) {
    this.sb = sb;
  }

  @Override
  public int read(char[] cbuf, int off, int len) {
    // -1 only once every char has been given; a zero length before the end returns 0.
    if (idx >= sb.length()) {
      return -1;
    }
    int end = Math.min(idx + len, sb.length());
    // The chars are taken from the builder at each read, so changes made to it between reads are
    // seen.
    sb.getChars(idx, end, cbuf, off);
    int read = end - idx;
    idx = end;
    return read;
  }

  @Override
  public void close() {
    // Nothing to release, the text is in memory.
  }
}
