package ro.dalvetec.textsearch.xml;

import java.io.Reader;

/**
 *  Reads a string builder, filtering chunks wrapped between \0 chars.
 *
 */
public class IgnorableChunksFilterStringReader extends Reader {

  /**
   * States for marking the ignorable content. 
   * Marking is done by wrapping text inside chars with \0.
   */
  private enum State {
    NORMAL, SKIPPING;
  }

  /**
   * Stores the current State.
   */
  private State state = State.NORMAL;

  /**
   * The sb index of the sb buffer.
   */
  int idx = 0;

  /**
   * The delegate for this reader.
   */
  private StringBuilder sb;

  /**
   * Constructor.
   * @param sb The string builder.
   */
  public IgnorableChunksFilterStringReader(StringBuilder sb) {
    this.sb = sb;
  }

  @Override
  public void close() {
    // No op, everything should be in memory
  }


  @Override
  public int read(char[] cbuf, int off, int len) {
    int read;
    // A window that falls wholly inside ignored chunks keeps nothing, so reading goes on: 0 is
    // returned only for a len of 0.
    do {
      if (idx >= sb.length()) {
        // There is no more content to read, terminate the reading process.
        return -1;
      }
      read = readByIgnoringChunks(cbuf, off, len);
    } while (read == 0 && len > 0);
    return read;
  }

  /**
   * Filters the source chunks by ignoring chunks marked with \0 chars and copies the rest 
   * to the given destination buffer starting from offset.
   * 
   * @param cbuf The destination buffer where the filtered data will be copied.
   * @param off Specifies the offset of the first character to be read.
   * @param len Specifies the maximum number of characters to be read.
   * @return How many non-ignorable chars were copied, at most len.
   */
  private int readByIgnoringChunks(char[] cbuf, int off, int len) {
    // Clamps to the remaining content; for example idx 8, len 10, length 12 copies 4 chars.
    int endOffset = Math.min(idx + len, sb.length());
    // Copy the data from the sb buffer to the destination buffer.
    sb.getChars(idx, endOffset, cbuf, off);
    // Get the real number of read characters.
    int read = endOffset - idx;
    int iw = 0;
    // Compacts in place: kept chars are shifted left over skipped ones, so iw never exceeds i.
    // "ab\0xy\0c" becomes "abc" with 3 returned.
    for (int i = 0; i < read; i++) {
      char ch = cbuf[off + i];
      if (state.equals(State.SKIPPING)) {
        // State is SKIPPING do not process current char
        if (ch == '\0') {
          state = State.NORMAL;
        }
      } else {
        if (ch == '\0') {
          // Found \0 char, ignore the chunk.
          state = State.SKIPPING;
        } else {
          // Current char does not need ignoring, put this char to the position off + iw.
          if (iw != i) {
            cbuf[off + iw] = ch;
          }
          iw++;
        }
      }
    }
    // idx moves past all raw chars examined, skipped ones included, while the return value counts
    // only the kept ones.
    idx += read;
    return iw;
  }

  @Override
  public int read() {
    char[] cb = new char[1];
    // A one-char read skips ignorable chars itself, so it gives a real char or the end (-1).
    int rd = read(cb, 0, 1);
    if (rd == -1) {
      // Reached the end of the sb buffer
      return -1;
    }
    return cb[0];
  }

}
