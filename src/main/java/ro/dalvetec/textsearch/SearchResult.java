package ro.dalvetec.textsearch;

import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.document.Document;

/**
 * The search result. 
 */
public class SearchResult {
  
  /**
   * The total number of documents found.
   */
  private final int totalHits;
  
  /**
   * The list of docs found.
   */
  private final Document[] docs;
  
  /**
   * The non existing URIs. Never <code>null</code>. 
   */
  private Set<String> nonExistingURIs = new HashSet<>();

  /**
   * Matching pattern for term highlighting.
   */
  private String termMatchingPattern;

  /**
   * Constructor for search result. 
   * 
   * @param docs Search result documents.
   * @param totalHits Total number of hits.
   * @param termMatchingPattern Term highlight matching pattern.
   * @param nonExistingURIs The non existing URIs (if existing) or <code>null</code>.
   *                        The URIs are copied into this result.
   */
  public SearchResult(Document[] docs, int totalHits, String termMatchingPattern, Set<String> nonExistingURIs) {
    this.termMatchingPattern = termMatchingPattern;
    this.docs = docs;
    this.totalHits = totalHits;
    // A null set is accepted and leaves the result's set empty, so the getter never returns null.
    if (nonExistingURIs != null) {
      // The entries are copied, so later changes to the caller's set do not affect this result.
      this.nonExistingURIs.addAll(nonExistingURIs);
    }
  }
  
  /**
   * @return The total hits.
   */
  public int getTotalHits() {
    return totalHits;
  }

  /**
   * @return The documents found.
   */
  public Document[] getDocs() {
    return docs;
  }
  
  /**
   * @return The term matching pattern used for highlighting. Not null only for certain search types.
   */
  public String getTermMatchingPattern() {
    return termMatchingPattern;
  }

  /**
   * @return The non existing URIs, possibly empty.
   */
  public Set<String> getNonExistingURIs() {
    // The returned set is the result's own mutable set, so changes made by callers are visible
    // here.
    return nonExistingURIs;
  }
}
