package ro.dalvetec.textsearch;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import ro.dalvetec.textsearch.util.TextSearchEqualer;

/**
 * Instances are serialized into the compatibility marker, so changing the fields or equals
 * invalidates existing indexes, which are then rebuilt.
 */
public class IndexingOptions implements Serializable {
  private static final long serialVersionUID = 8474113063753517421L;
  
  /**
   * Indicates if the content is indexed or not.
   */
  private final boolean indexContent;
  /**
   * Indicates if remote content is full indexed.
   */
  private final boolean indexRemoteContent;
  
  /**
   * File name patterns that which should be ignored when
   * indexing. Can be <code>null</code>.
   */
  private final String ignorePatterns;
  
  /**
   * Extension to content type mappings. Can be <code>null</code>
   */
  private final HashMap<String,String> extToCTMap;
 
  /**
   * Indicates if the XML content is parsed; otherwise it is processed
   * like a text file.
   */
  private final boolean xmlAware;
  /**
   * The encoding to use for reading no XML files.
   */
  private String encodingForNonXMLFiles;
  /**
   * Detect if all elements should be treated as fields.
   */
  private final boolean allElementsToFields;
  /**
   * Stop words.
   */
  private List<String> stopWords;
  
  /**
   * The language of the content.
   */
  private String lang;
  /**
   * The max file sized allowed for xmlAware.
   */
  private int xmlAwareContentSizeLimit;
  
  /**
   * Constructor.
   * @param indexContent Indicates if the content is indexed or not.
   * @param ignorePatterns File name patterns that which should be ignored when
   *                       indexing. Can be <code>null</code>.
   * @param encodingForNonXMLFiles The encoding to use for reading no XML files.
   * @param extToCTMap Extension to content type mappings. Can be <code>null</code>
   * @param xmlAware Indicates if the XML content is parsed or not.
   * @param allElementsToFields Detect if all elements should be treated as fields.
   */
  public IndexingOptions(String lang, 
      boolean indexContent,
      boolean indexRemoteContent,
      String ignorePatterns, 
      HashMap<String,String> extToCTMap,
      boolean xmlAware,
      String encodingForNonXMLFiles,
      int xmlAwareContentSizeLimit,
      boolean allElementsToFields,
      List<String> stopWords) {
    this.lang = lang;
    this.indexContent = indexContent;
    this.indexRemoteContent = indexRemoteContent;
    this.ignorePatterns = ignorePatterns;
    this.extToCTMap = extToCTMap;
    this.xmlAware = xmlAware;
    this.encodingForNonXMLFiles = encodingForNonXMLFiles;
    this.xmlAwareContentSizeLimit = xmlAwareContentSizeLimit;
    this.allElementsToFields = allElementsToFields;
    this.stopWords = stopWords;
  }

  public IndexingOptions(
      boolean indexContent,
      boolean indexRemoteContent,
      String ignorePatterns, 
      HashMap<String,String> extToCTMap) {
    // Default values: XML-aware, UTF-8 for non-XML files, a size limit of -1, elements not bound
    // to fields, no language and no stop words.
    this(null, indexContent, indexRemoteContent, ignorePatterns, extToCTMap, true, "UTF-8", -1, false, null);
  }
  
  public boolean isIndexingContent(){
    return indexContent;
  }
  
  public boolean isIndexingRemoteContent() {
    return indexRemoteContent;
  }

  @Override
  public boolean equals(Object obj) {
    boolean eq = false;
    if (obj instanceof IndexingOptions) {
      IndexingOptions other = (IndexingOptions)obj;
      try {
        // Every setting that affects index content takes part here, so changing any of them causes
        // a rebuild.
        eq = this.indexContent == other.indexContent &&
             this.indexRemoteContent == other.indexRemoteContent &&
             TextSearchEqualer.verifyEquals(this.ignorePatterns, other.ignorePatterns) &&
             TextSearchEqualer.verifyEquals(this.extToCTMap, other.extToCTMap) &&
             this.xmlAware == other.xmlAware &&
             TextSearchEqualer.verifyEquals(this.encodingForNonXMLFiles, other.encodingForNonXMLFiles) &&
             this.xmlAwareContentSizeLimit == other.xmlAwareContentSizeLimit &&
             this.allElementsToFields == other.allElementsToFields &&
             TextSearchEqualer.verifyEquals(this.lang, other.lang) &&
             TextSearchEqualer.verifyEquals(this.stopWords, other.stopWords);
      } catch(Exception ex) {
        // Any exception thrown while comparing counts as not equal, which makes the index be
        // rebuilt.
        eq = false;
      }
    }
    return eq;
  }
  /**
   * @return the ignorePatterns
   */
  public String getIgnorePatterns() {
    return ignorePatterns;
  }
  
  public HashMap<String,String> getExtToCT() {
    return extToCTMap;
  }
  
  public boolean isXmlAware() {
    return xmlAware;
  }
  public int getXmlAwareContentSizeLimit() {
    return xmlAwareContentSizeLimit;
  }
  public boolean bindAllElementsToFields() {
    return allElementsToFields;
  }
  public List<String> getStopWords() {
    return stopWords;
  }
  public String getLang() {
    return lang;
  }
  
  @Override
  public String toString() {
    StringBuilder buff = new StringBuilder();
    // The encoding and size limit are left out of this text, although they take part in equals.
    buff.append("lang = " + lang + "\n");
    buff.append("extToCTMap = " + extToCTMap + "\n");
    buff.append("ignorePatterns = " + ignorePatterns + "\n");
    buff.append("indexContent = " + indexContent + "\n");
    buff.append("indexRemoteContent = " + indexRemoteContent + "\n");
    buff.append("xmlAware = " + xmlAware + "\n");
    buff.append("allElementsToFields = " + allElementsToFields + "\n");
    buff.append("stopWords = " + stopWords + "\n");
    return buff.toString();
  }
  /**
   * @return the encodingForNonXMLFiles
   */
  public String getEncodingForNonXMLFiles() {
    return encodingForNonXMLFiles;
  }
  
  @Override
  public int hashCode() {
    // A constant hash agrees with equals but makes all instances share one hash bucket.
    return 55;
  }
}
