package ro.dalvetec.textsearch;

import java.io.IOException;

/**
 * Exception thrown if the file is too large to be indexed.
 */
public class CannotIndexLargeFileException extends IOException {
  /**
   * Stores the file uri for which indexing failed. 
   */
  private final String uri;
  /**
   * Creates an exception with a message stating which file could not be indexed. 
   * @param uri the file that cannot be indexed due to large size.
   */
  public CannotIndexLargeFileException(String uri) {
    super("Indexing failed when processing: " + uri + ". File is too large.");
    // The URI is kept apart from the message so callers can report the failing file without
    // parsing the message text.
    this.uri = uri; 
  }
  
  /**
   * Returns the URI exactly as passed to the constructor, which may be null.
   */
  public String getUri() {
    return uri;
  }
}
