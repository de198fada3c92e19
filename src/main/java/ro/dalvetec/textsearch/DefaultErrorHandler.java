/*
 * Turns every reported error into an IOException that wraps the original exception, so the caller
 * stops indexing; warnings are only logged and never thrown.
 */
package ro.dalvetec.textsearch;

import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Will throw an error upon an error.
 */
public class DefaultErrorHandler implements ErrorHandler {
  /**
   * Logger for logging. 
   */
  private static final Logger logger =  LoggerFactory.getLogger(DefaultErrorHandler.class.getName());
  
  
  @Override
  public void error(URL resource, Exception t) throws IOException {
    // The original exception stays reachable as the cause.
    throw new IOException(t);
  }
  
  @Override
  public void warning(URL resource, Exception t) throws IOException {
    logger.warn("Cannot convert URL to uri " + resource, t);
  }
}
