/*
 * Wraps a Reader so that a read asking for at least one character never returns 0: when the
 * wrapped reader gives 0, one character is fetched with the single-char read, or end of stream is
 * reported.
 */
package ro.dalvetec.textsearch.io;

import java.io.IOException;
import java.io.Reader;

/**
 * A reader that always returns a non zero data. 
 */
public class NonZeroReader extends Reader {

  private Reader reader;
  
  /**
   * Constructor.
   * 
   * @param reader The wrapped reader.
   */
  public NonZeroReader(Reader reader) {
    this.reader = reader;
  }
  
  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    int read = reader.read(cbuf, off, len);
    if (read == 0 && len > 0) {
      // An offset at or past the array end cannot hold the fallback character, so it is rejected
      // with an IOException.
      if (off < cbuf.length) {
        int ch = reader.read();
        if (ch != -1) {
          cbuf[off] = (char) ch;
          read = 1;
        } else {
          read = -1;
        }
      } else {
        throw new IOException("Offset " + off + " is bigger than the array length of " + cbuf.length);
      }
    }
    return read;
  }

  @Override
  public void close() throws IOException {
   reader.close();
  }

}
