package ro.dalvetec.textsearch;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.xml.sax.InputSource;

/**
 * Create the document. The object will not be reused. There should be
 * at least one instance for each of the threads used by the indexer.
 */
public interface DocumentCreator {
  
  /**
   * Checked exception used to report parse failures separately from I/O errors.
   */
  class ParseException extends Exception {
    public ParseException(Exception cause) {
      super(cause);
    }
  }
  /**
   * Creates the Lucene <code>Document</code>. 
   * @param is the serialized representation of the resource used to create the document
   * @param contentLength the possible length in bytes of the uncompressed document
   * @param tagsAndClassesToIgnore elements that should be ignored, when processing the file
   * @return the Lucene document
   * @throws ParseException if parsing the file failed
   * @throws IOException if perform I/O error
   */
  Document[] createDocuments(InputSource is, long contentLength, List<String> tagsAndClassesToIgnore) 
      throws IOException, ParseException;
}
