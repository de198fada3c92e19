package ro.dalvetec.textsearch.io;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General I/O methods.
 */
public class TextSearchIOUtil {
  
  /**
   * Create a file object from the uri
   * @return The file, built from the uri path if the uri cannot be converted directly.
   */
  public static File fileFromURI(URI uri) {
    File file;
    try {
      file = new File(uri);
    } catch(IllegalArgumentException e){
      if(logger.isDebugEnabled()) logger.debug("Could not create a file from the uri: " + 
                                          TextSearchURIUtil.maskPasswords(String.valueOf(uri)) + " because: " + e, e);
      if(logger.isDebugEnabled()) logger.debug("Path is " + TextSearchURIUtil.maskPasswords(String.valueOf(uri.getPath())));
      file = new File(uri.getPath());
    }
    
    return file;
  }
  
  /**
   * Read the input fully and return the resulted string.
   * 
   * @param reader The Reader
   * 
   * @return String with the complete text read
   * 
   * @throws IOException
   */
  public static String readFully(Reader reader) throws IOException {
    StringBuilder val = new StringBuilder(); 
    char buff[] = new char[512];
    // A count of 0 ends the loop just like -1 does. A reader that returns 0 before its end yields
    // truncated text.
    for (int r = reader.read(buff); r > 0; r = reader.read(buff)) {
      val.append(buff, 0, r);
    }
    return val.toString();
  }
  
  private final static Logger logger = LoggerFactory.getLogger(TextSearchIOUtil.class.getName());
  
  /**
   * Delete a whole dir full of files and subdirectories.
   * 
   * @param dir The receiver to delete. 
   * @throws IOException
   */
  public static void deleteDir(File dir) throws IOException {
    if(logger.isDebugEnabled()) logger.debug("Deleting Dir " + TextSearchURIUtil.maskPasswords(String.valueOf(dir)));
    // This is null when dir is not a directory or cannot be listed. In that case only dir itself
    // is deleted.
    File[] listFiles = dir.listFiles();
    if (listFiles != null) {
      for (File file: listFiles) {
        if(logger.isDebugEnabled()) logger.debug("Deleting  " + TextSearchURIUtil.maskPasswords(String.valueOf(file)));
        if (file.isDirectory()) {
          deleteDir(file);
        } else {
          // Stops at the first file that cannot be deleted. Entries already removed stay removed
          // and the rest are left in place.
          if (!file.delete()) {
            throw new IOException("Could not delete file " + file);
          }
        }
      }
    }
    // A path that does not exist counts as deleted, so calling this on a missing directory
    // succeeds.
    boolean deleted = !dir.exists() || dir.delete();
    if (!deleted) {
      throw new IOException("Could not delete directory " + dir);
    }
  }
  
  /**
   * Extract the file name part from a path or item key.
   * The anchors and query string part of the name is removed.
   * 
   * @param path The path (or item key). Both separators are accepted '/' or '\'.
   * 
   * @return The file name.
   */
  public static String extractFileName(String path) {
      return extractFileName(path, true);
  }  
      
  /**
   * Extract the file name part from a path or item key.
   * 
   * @param path The path (or item key). Both separators are accepted '/' or '\'.
   * @param removeQueryOrAnchor True to remove the query or anchor(#) part from the
   *  file name.
   * @return The file name.
   */
  public static String  extractFileName(String path, boolean removeQueryOrAnchor){
      
      if(path == null) return null;
      String fileName = null; 
      
      if(removeQueryOrAnchor){
          // The query and anchor are stripped before the separator search, so a '/' inside a query
          // cannot pick the wrong name.
          path = removeQueryOrAnchorFromName(path);
      } 
      // The backslash is searched for only when there is no '/'. For example, "a\b/c.xml" gives
      // "c.xml" but "a/b\c.xml" gives "b\c.xml". A trailing separator gives "".
      int index = path.lastIndexOf('/');
      if(index == -1) {
          index = path.lastIndexOf('\\');
      }
      if(index != -1) {
          fileName = path.substring(index + 1);
      } else {
          fileName = path;
      }
      
      return fileName;
  }
  
  
  /**
   * Remove the anchor and/or query part from a file name.
   * 
   * @param name The file name
   * @return The clean file name.
   */
  public static String removeQueryOrAnchorFromName(String name) {
      if(name != null) {
          // Remove the query string from the URI if it was set.
          final int queryIndex = name.indexOf("?");
          // Cutting at '?' also drops any later anchor, but a '#' before the '?' stays. For
          // example, "a#b?c" gives "a#b".
          if(queryIndex != -1) {
              // In some cases there is a query string that is appended to the file name.
              // Remove it before attempting to resolve the file.
              name = name.substring(0, queryIndex);
          } else {
              // Remove the anchor as well.
              final int anchorIndex = name.indexOf("#");
              if(anchorIndex != -1) {
                  // In some cases there is a anchor part.
                  // Remove it before attempting to resolve the file.
                  name = name.substring(0, anchorIndex);
              }
          }
      }
      
      return name;
  }
}
