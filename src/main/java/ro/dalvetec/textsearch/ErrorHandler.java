package ro.dalvetec.textsearch;

import java.io.IOException;
import java.net.URL;

/**
 * Handler triggered in case of errors.
 */
public interface ErrorHandler {
  
  /**
   * Called for each error.
   * @param url the resource that caused the exception
   * @param t the exception 
   * @throws IOException upon a error that can cause problems, indexing will stop
   */
  void error(URL url, Exception t) throws IOException;
  
  /**
   * Called for each warning
   * @param url the resource that caused the exception
   * @param t the exception 
   * @throws IOException upon a warning that should stop indexing, indexing will stop
   */
  void warning(URL url, Exception t) throws IOException;
}
