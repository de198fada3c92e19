/*
 * Holds the settings for one search, read back through getters only. The constructors with several
 * arguments chain down to the ten-argument one, which assigns every field from its arguments. The
 * field initializers therefore take effect only through the single-boolean constructor.
 */
package ro.dalvetec.textsearch;

import java.util.List;

/**
 * Search options
 */
public class SearchOptions {
  
  public static enum ReviewReturnStructureMode {
    INTERLEAVED,
    REVIEWS_ONLY,
    MAIN_RESOURCES_ONLY;
    
  }
  public static enum SearchScope {
    
    IN_PATHS, 
    IN_CONTENT, 
    IN_REVIEWS, 
    
    /**
     * Only reusable topics will be considered in the search
     */
    IN_REUSABLE_COMPONENTS
  }
  
  public static enum DefaultJoinOperator {
    AND, OR
  }
  
  /**
   * Type of review to search for.
   */
  public static enum ReviewType {
    HIGHLIGHT, 
    INSERT, 
    DELETE, 
    INSERT_OR_DELETE,
    COMMENT
  }
  
  /**
   * These defaults survive only with SearchOptions(boolean); the other constructors overwrite
   * them, even with null.
   */
  private SearchScope searchScope = SearchScope.IN_PATHS;
  private DefaultJoinOperator defaultJoinOperator = DefaultJoinOperator.AND;
  private boolean exactSearch;
  private ReviewType reviewType;
  private String reviewAuthorName;
  private long reviewRecentThan;
  private ReviewReturnStructureMode reviewReturnMode = ReviewReturnStructureMode.MAIN_RESOURCES_ONLY;
  private int maximumHitsNumber;
  private List<String> elementTypeFilter;
  private String resourceURLFilter;
  
  /**
   * Used only by the seven-argument constructor. Other paths take the caller's value, or leave 0
   * with SearchOptions(boolean).
   */
  private static final int DEFAULT_MAXIMUM_HITS_NUMBER = 200;
  
  /**
   * Leaves maximumHitsNumber at 0, with the review settings and both filters null.
   */
  public SearchOptions (boolean isExact) {
    exactSearch = isExact;
  }
  
  public SearchOptions (SearchScope searchScope, DefaultJoinOperator defaultJoinOperator, boolean isExact) {
    // The seven arguments select the seven-argument constructor, which adds 200 hits and chains
    // on. The result has reviewType null, reviewRecentThan -1 and reviewReturnMode null, not
    // MAIN_RESOURCES_ONLY.
    this (searchScope, defaultJoinOperator, isExact, null, null, -1, null);
  }

  public SearchOptions (SearchScope searchScope, DefaultJoinOperator defaultJoinOperator, boolean isExact, 
      int maximumHitsNumber,
      ReviewType reviewType, String reviewAuthorName, long reviewRecentThan, ReviewReturnStructureMode reviewReturnMode) {
    // Both filters are passed as null.
    this(searchScope, defaultJoinOperator, isExact, maximumHitsNumber,
        reviewType, reviewAuthorName, reviewRecentThan, reviewReturnMode,
        null, null);
  }
  
  /**
   * Assigns the arguments without any checks, so null or negative values are stored as given.
   */
  public SearchOptions (SearchScope searchScope, DefaultJoinOperator defaultJoinOperator, boolean isExact, 
          int maximumHitsNumber, ReviewType reviewType, String reviewAuthorName, long reviewRecentThan, 
          ReviewReturnStructureMode reviewReturnMode, List<String> elementTypeFilter, 
          String resourceURLFilter) {
    this.searchScope = searchScope;
    this.defaultJoinOperator = defaultJoinOperator;
    this.exactSearch = isExact;
    this.reviewType = reviewType;
    this.reviewAuthorName = reviewAuthorName;
    this.reviewRecentThan = reviewRecentThan;
    this.reviewReturnMode = reviewReturnMode;
    this.maximumHitsNumber = maximumHitsNumber;
    this.elementTypeFilter = elementTypeFilter;
    this.resourceURLFilter = resourceURLFilter;
  }
  
  public SearchOptions (SearchScope searchScope, DefaultJoinOperator defaultJoinOperator, boolean isExact, 
      ReviewType reviewType, String reviewAuthorName, long reviewRecentThan, ReviewReturnStructureMode reviewReturnMode) {
    // Supplies DEFAULT_MAXIMUM_HITS_NUMBER (200) as the hit limit and leaves both filters null
    // through the eight-argument constructor.
    this (searchScope, defaultJoinOperator, isExact, DEFAULT_MAXIMUM_HITS_NUMBER,
        reviewType, reviewAuthorName, reviewRecentThan, reviewReturnMode);
  }
  
  /**
   * In what type of resource should we search into 
   * @return The search scope.
   */
  public SearchScope getSearchScope() {
    return searchScope;
  }
  
  public DefaultJoinOperator getDefaultJoinOperator() {
    return defaultJoinOperator;
  }
  
  /**
   * @return True for an exact search.
   */
  public boolean isExactSearch() {
    return exactSearch;
  }
  
  public String getReviewAuthorName() {
    return reviewAuthorName;
  }

  public ReviewType getReviewType() {
    return reviewType;
  }

  public long getReviewsRecentThan() {
    return reviewRecentThan;
  }

  public ReviewReturnStructureMode getReviewReturnMode() {
    return reviewReturnMode;
  }

  public int getMaximumHitsNumber() {
    return maximumHitsNumber;
  }
  
  public List<String> getElementTypeFilter() {
    return elementTypeFilter;
  }
  
  public String getResourceURLFilter() {
    return resourceURLFilter;
  }
}
