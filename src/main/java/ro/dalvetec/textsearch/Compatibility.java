package ro.dalvetec.textsearch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.io.TextSearchIOUtil;
import ro.dalvetec.textsearch.io.TextSearchURIUtil;

/**
 * Keeps an index directory in step with the current format version and indexing options by way of
 * a marker file inside it; a mismatch causes the whole directory to be deleted and rebuilt.
 */
public class Compatibility {
  /**
   * Compatibility version.
   */
  public static final int COMPATIBILITY_VERSION = 10;
 
  
  /**
   * Name of the file that marks the index compatibility.
   */
  private static final String COMPATIBILITY_FILE_NAME = "_COMPATIBILITY_";
  /**
   * The index directory.
   */
  private final File index;
  /**
   * Current compatibility version
   */
  private int version;

  /**
   * Constructor.
   * @param index the location of the index.
   */
  public Compatibility(File index) {
    this(index, COMPATIBILITY_VERSION);
  }
  Compatibility(File index, int version ) {
    this.index = index;
    this.version = version;
  }
  /**
   * Check compatibility file.
   * @param indexingOptions the indexing options
   * @return true if the index is compatible with the current version.
   * @throws IOException 
   */
  boolean isCompatible(IndexingOptions indexingOptions) throws IOException {
    boolean compatible = true;
    if (index.exists()) {      
      File compatibilityFile = new File(index, COMPATIBILITY_FILE_NAME);
      FileInputStream in = null;
      ObjectInputStream ois = null;
      try {
        in = new FileInputStream(compatibilityFile);
        ois = new ObjectInputStream(in);
        // Both the version and the options must match; the int is read before the object, the same
        // order in which writeCompatibilityMarker writes them.
        compatible = (version == ois.readInt()) && indexingOptions.equals(ois.readObject());          
      } catch (FileNotFoundException | ClassNotFoundException ex) {
        // A missing marker or an options class that cannot be loaded counts as incompatible, not
        // as an error; other IOExceptions reach the caller.
        compatible = false;
      } finally {
        // Closing the object stream also closes the underlying file stream, so the file stream is
        // only closed directly when the wrapper was never created.
        if (ois != null) {
          ois.close();
        } else if (in != null) {
          in.close();
        }  
      }
    }
    // An index directory that does not exist is reported as compatible.
    return compatible;
  }
  /**
   * Write the compatibility file.
   * @param indexingOptions
   * @throws IOException
   */
  void writeCompatibilityMarker(IndexingOptions indexingOptions) throws IOException {
    if (!index.exists()) {
      boolean success = index.mkdirs();
      if (!success) {
        throw new IOException("Cannot create the index compatibility file in: " + index);
      }
    }
    File compatibilityFile = new File(index, COMPATIBILITY_FILE_NAME);
    // Checked again because mkdirs above may have been skipped; the marker is written only into an
    // existing directory.
    if (index.exists()) {
      FileOutputStream out = null;
      ObjectOutputStream oos = null;
      try {
        out = new FileOutputStream(compatibilityFile);
        oos = new ObjectOutputStream(out);
        oos.writeInt(version);
        oos.writeObject(indexingOptions);
      } finally {
        if (oos != null) {
          oos.close();
        } else if (out != null) {
          out.close();
        }
      }
    }
  }
  /**
   * Called when an index is no longer compatible with the current version.
   * Deletes the index directory.
   * @throws IOException 
   */
  void handleUpgrade() throws IOException {
    if (logger.isDebugEnabled()) {
      logger.debug("Removing incompatible index: " + TextSearchURIUtil.maskPasswords(String.valueOf(index)));
    }
    TextSearchIOUtil.deleteDir(index);
  }
  
  private static final Logger logger = LoggerFactory.getLogger(Compatibility.class.getName());
  
  /**
   * @return the name of the compatibility file.
   */
  public String getCompatibilityFileName() {
    return COMPATIBILITY_FILE_NAME;  
  }
  
  /**
   * This method will handle compatibility. If the index directory does not
   * exist, it will create it, and write the compatibility marker. If the
   * index exists and it is not compatible this method will removed old
   * index and create a new one, writing the compatibility marker. 
   * It will do nothing if the index on disk is compatible.
   * @throws IOException
   */
  public void handleCompatibility(IndexingOptions indexingOptions) throws IOException {
    if (index.exists()) {
      boolean compatible = false;
      try {
        // Failing to read the marker is treated as incompatible, so a corrupt index is rebuilt
        // instead of stopping indexing.
        compatible = isCompatible(indexingOptions);
      } catch (IOException ex) {
        logger.warn("Could not check the compatibility with the index directory: " + index, ex);
        logger.warn("Continuing assuming the index is not compatible.");
      }
      if (!compatible) {
        // Deletes the old directory first; writeCompatibilityMarker then recreates it, since it
        // calls mkdirs when the directory is missing.
        handleUpgrade();
        writeCompatibilityMarker(indexingOptions);
      }
    } else {
      boolean success = index.mkdirs();
      if (success) {
        writeCompatibilityMarker(indexingOptions);
      } else {
        throw new IOException("Could not create index directory: " + index);
      }
    }
  }

}
