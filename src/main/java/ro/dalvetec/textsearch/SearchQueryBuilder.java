package ro.dalvetec.textsearch;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.FastCharStream;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.queryparser.classic.QueryParserConstants;
import org.apache.lucene.queryparser.classic.QueryParserTokenManager;
import org.apache.lucene.queryparser.classic.Token;
import org.apache.lucene.queryparser.classic.TokenMgrError;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RegexpQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.util.RegExpUtil;

/**
 * The logic for building the query from user's textual input.
 * 
 */
public class SearchQueryBuilder {

  private final Analyzer analyzer;

  /**
   * The final query to used for searching.
   */
  private Query query;

  /**
   * The term patterns to use for matching the result terms.
   */
  private String termMatchingPattern;

  /**
   * When building wildcard queries should the results be scored or should they just match.
   */
  private boolean activateWildcardScoring;

  /**
   * Constructor for the SearchQueryBuilder.
   * 
   * @param analyzer Lucene analyzer. Cannot be <code>null</code>.
   * @param text User's input.
   * @param searchOptions Search options.
   * @param activateWildcardScoring When building wildcard queries should the results be scored or just match.
   * @throws ParseException If the user's input cannot be converted to a valid query. 
   */
  public SearchQueryBuilder(
      Analyzer analyzer, 
      String text,
      final SearchOptions searchOptions, 
      boolean activateWildcardScoring) 
          throws ParseException, BooleanQuery.TooManyClauses {
    this.analyzer = analyzer;
    this.activateWildcardScoring = activateWildcardScoring;
    
    SearchOptions.SearchScope searchScope = searchOptions.getSearchScope();
    if (searchScope == SearchOptions.SearchScope.IN_PATHS) {
      query = buildInPathsQuery(text);
    } else {
      String original = text;
      // The rewritten text drives the main query, while the untouched input is kept because the
      // description query needs the user's first token as typed, without added stars or joined
      // operators.
      text = rewrite(text, searchOptions, analyzer);
  
      if (searchScope == SearchOptions.SearchScope.IN_CONTENT) {
        query = buildInContentQuery(text);
      } else if (searchScope == SearchOptions.SearchScope.IN_REUSABLE_COMPONENTS) {
        query = buildInReusablesQuery(text, original, searchOptions);
      } else {
        // In reviews
        query = buildInReviewsQuery(text, searchOptions);
      }
  
      // Create the term highlight pattern.
      termMatchingPattern = createTermMatchingPattern(text, analyzer);
    }
  }

  /**
   * Build the query in reusable components.
   * 
   * @param text User's input.
   * @param original The user's input before rewriting.
   * @param searchOptions Search options.
   * @throws ParseException
   */
  private Query buildInReusablesQuery(String text, String original, SearchOptions searchOptions) throws ParseException {
    QueryParser parser = new QueryParser("__text__",
        analyzer);
    if (activateWildcardScoring) {
      parser.setMultiTermRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_REWRITE);
    }
    Query q = null;
    if (text.trim().length() > 0) {
      q = parser.parse(text);
    }

    // Add the constraint that the document is a reusable one
    BooleanQuery.Builder bq = new BooleanQuery.Builder(); 
    bq.add(new TermQuery(new Term("__reusable__", "true")), BooleanClause.Occur.MUST);
    if (q != null) {
      // Add reusable id / path constraints.
      BooleanQuery.Builder idq = new BooleanQuery.Builder();
      QueryParser pathParser = new QueryParser("__reusable_path__",
          analyzer);
      if (activateWildcardScoring) {
        pathParser.setMultiTermRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_REWRITE);
      }
      // The same rewritten text is parsed a second time against the reusable path field, so a
      // match on path, text or description is enough.
      idq.add(pathParser.parse(text), BooleanClause.Occur.SHOULD);
      idq.add(q, BooleanClause.Occur.SHOULD);
      
      try {
        // Add constraint for description. If the searched expression is not suited for searching
        // into the description fails.
        Query descrQuery = buildQueryForDescriptionField(original);
        idq.add(descrQuery, BooleanClause.Occur.SHOULD);
      } catch (ParseException ex) {
        if (logger.isDebugEnabled()) {
          logger.debug(ex.getMessage(), ex);
        }
      }
      
      // With at least one of the path, text or description clauses required, this group cannot be
      // satisfied by an empty set of SHOULD clauses.
      idq.setMinimumNumberShouldMatch(1);
      bq.add(idq.build(), BooleanClause.Occur.MUST);
    }

    // Add element type constraint
    List<String> elementTypeFilters = searchOptions.getElementTypeFilter();
    if (elementTypeFilters != null && !elementTypeFilters.isEmpty()) {
      BooleanQuery.Builder elementTypeQuery = new BooleanQuery.Builder(); 
      elementTypeQuery.setMinimumNumberShouldMatch(1);
      for (String elementTypeFilter : elementTypeFilters) {
        // Each filter is wrapped in stars so it matches anywhere inside the class value, for
        // example "topic" becomes "*topic*".
        elementTypeFilter = "*" + elementTypeFilter + "*";
        elementTypeQuery.add(new WildcardQuery(new Term("__reusable_class__", elementTypeFilter)), BooleanClause.Occur.SHOULD);
      }
      bq.add(elementTypeQuery.build(), BooleanClause.Occur.MUST);
    }

    // Add resource URL filter constraint.
    String resourceFilter = searchOptions.getResourceURLFilter();
    if (resourceFilter != null && resourceFilter.trim().length() > 0) {
      // Ignore case by default
      resourceFilter = resourceFilter.toLowerCase();
      if (!resourceFilter.startsWith("*")) {
        resourceFilter = "*" + resourceFilter;
      }
      if (!resourceFilter.endsWith("*")) {
        resourceFilter = resourceFilter + "*";
      }

      bq.add(new WildcardQuery(new Term("__lc_uri__", resourceFilter)), BooleanClause.Occur.MUST);
    }

    return bq.build();
  }

  /**
   * Creates a query suited for searching into the reusable description field.
   * The query is built based on the first token: a quoted expression becomes a keyword query,
   * a term becomes a keyword query combined with a prefix regexp query.
   * 
   * @param queryText The original expression.
   * @return The built query used for searching into description.
   * @throws ParseException If the expression is not suited for this type of search. 
   */
  static Query buildQueryForDescriptionField(String queryText) throws ParseException {
    Query toReturn = null;
    try {
      // Only the first and second tokens are read; the query is built from the first, and the
      // second must be the end of input.
      QueryParserTokenManager tm = new QueryParserTokenManager(new FastCharStream(new StringReader(queryText)));
      Token nt =  tm.getNextToken();
      
      final int boost = 1000;
      
      if (nt.kind == QueryParserConstants.QUOTED) {
        QueryParser parserDesc = new QueryParser("__reusable_description__", new KeywordAnalyzer());
        toReturn = parserDesc.parse(nt.image); 
        toReturn = new BoostQuery(toReturn, boost);
      } else if (nt.kind == QueryParserConstants.TERM) {
        BooleanQuery.Builder b = new BooleanQuery.Builder();
        b.setMinimumNumberShouldMatch(1);
        
        QueryParser parserDesc = new QueryParser("__reusable_description__", new KeywordAnalyzer());
        Query q = parserDesc.parse(nt.image);
        b.add(new BoostQuery(q, boost), BooleanClause.Occur.SHOULD);
        
        // The term also matches as a prefix: "intro" matches any description word starting with
        // "intro", scored at half the exact-match boost.
        Query rq = new RegexpQuery(new Term("__reusable_description__", nt.image + "[^\\s]*"));
        b.add(new BoostQuery(rq, boost / 2f), BooleanClause.Occur.SHOULD);

        toReturn = b.build();
      } else {
        // Other kinds of tokens do not match the description.
        throw new ParseException("Expression: " + queryText + " not suited for searching into the description.");
      }
      
      // Verify that there is only one token.
      Token nextToken = tm.getNextToken();
      // Any second token other than the end of input means more than one token, and the
      // description search is refused.
      if (nextToken != null && nextToken.kind != QueryParserConstants.EOF) {
        if (logger.isDebugEnabled()) {
          logger.debug("Unexpected token: " + nextToken.kind);
        }
        throw new ParseException("Expression: " + queryText + " not suited for searching into the description.");
      }
    } catch (TokenMgrError error) {
      throw new ParseException(error.getMessage());
    }
    
    return toReturn;
  }

  /**
   * Logger for this class.
   */
  private static final Logger logger = LoggerFactory.getLogger(SearchQueryBuilder.class.getName());

  /**
   * @return The query to be used when searching.
   */
  public Query getQuery() {
    return query;
  }

  /**
   * @return The patterns to use for highlighting the found terms. Not null only for certain types of queries.
   */
  public String getTermMatchingPattern() {
    return termMatchingPattern;
  }

  /**
   * Build the query for in-content search scope.
   * 
   * @param text User's querying input.
   * @throws ParseException
   */
  private Query buildInContentQuery(String text) throws ParseException {
    QueryParser parser = new QueryParser("__text__", analyzer);
    if (activateWildcardScoring) {
      parser.setMultiTermRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_REWRITE);
    }
    Query q = parser.parse(text);

    BooleanQuery.Builder bq = new BooleanQuery.Builder();
    bq.add(q, BooleanClause.Occur.MUST);
    // Documents that have any value in the reusable field are excluded, so reusable components
    // never show up in content results.
    bq.add(new WildcardQuery(new Term("__reusable__", "*")), BooleanClause.Occur.MUST_NOT);
    
    if (logger.isDebugEnabled()) {
      logger.debug("Searching in contents with the query: " + bq.build() + " " + q.getClass());
    }
    
    return bq.build();
  }

  /**
   * Build the query for search in paths.
   * 
   * @param text The user text to search for.
   * @throws ParseException 
   */
  private Query buildInPathsQuery(String text) throws ParseException {
    String fieldName = "__lc_file_name__";
    // An absolute Unix path is made into a file URI so it can match the stored URI field.
    if (text.startsWith("/")) {
      text = "file:" + text;
    }
    // A drive path such as "C:\dir" becomes "file:/C:\dir"; the backslashes are then turned into
    // slashes only where backslash is the platform separator.
    if (Pattern.matches("[A-Z]:\\\\(.*?)", text)) {
      // fix for Windows paths
      text = "file:/" + text;
    }
    
    if (File.separatorChar == '\\') {
      if (text.indexOf('\\') != -1) {
        // treat backslash as separator
        text = text.replace('\\', '/');
      }      
    }
    // The trailing star makes every paths search a prefix match, so "rep" finds "report.xml".
    text = text + "*";

    String regex = RegExpUtil.convertWildcardToRegexp(text, true);
    
    // Input containing a slash is matched against the whole URI rather than just the file name,
    // and slashes are escaped because they delimit Lucene regular expressions.
    if (text.indexOf('/') != -1) {
      fieldName = "__lc_uri__";
      regex = regex.replace("/", "\\/");
    }
    
    // Lowercase the whole expression, to ignore case.
    regex = regex.toLowerCase();
    
    if (logger.isDebugEnabled()) {
      logger.debug("Using regexp: " + regex + " on " + fieldName);
    }

    BooleanQuery.Builder q = new BooleanQuery.Builder();
    try {
      q.add(new RegexpQuery(new Term(fieldName, regex)), BooleanClause.Occur.MUST);
    } catch (IllegalArgumentException e) {
      // Use the message given by the constructor
      throw new ParseException(e.getLocalizedMessage());
    }
    // Restricting the review type to "<NULL>" keeps review entries out of file results.
    q.add(new TermQuery(new Term("__review_type__", "<NULL>")), BooleanClause.Occur.MUST);
    q.add(new WildcardQuery(new Term("__reusable__", "*")), BooleanClause.Occur.MUST_NOT);

    if (logger.isDebugEnabled()) {
      logger.debug("Built the query for in-paths search: " + TextSearchURIUtil.maskPasswords(String.valueOf(q)));
    }

    return q.build();
  }

  /**
   * Build the query for review search.
   * 
   * @param text The user text to search for.
   * @param searchOptions The search options.
   * @throws ParseException
   */
  private Query buildInReviewsQuery(final String text, final SearchOptions searchOptions) throws ParseException {
    SearchOptions.ReviewType reviewType = searchOptions.getReviewType();

    // The text was already rewritten by the constructor, so this second rewrite adds stars and
    // operators over a once-rewritten expression.
    String modText = rewrite(text, searchOptions, analyzer);

    QueryParser parser = new QueryParser("__review_content__", analyzer);
    if (activateWildcardScoring) {
      parser.setMultiTermRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_REWRITE);
    }
    Query q = null;
    if (modText.trim().length() == 0) {
      // Match all query
      q = parser.parse("/.*/");
    } else {
      q = parser.parse(modText);
    }

    // Build a boolean query which is a must of the q above and review type match.
    BooleanQuery.Builder bq = new BooleanQuery.Builder();
    if (q != null) {
      bq.add(q, BooleanClause.Occur.MUST);
    }

    // Add author name matcher
    String authorName = searchOptions.getReviewAuthorName();
    if (authorName != null) {
      bq.add(new TermQuery(new Term("__review_author__", authorName)), BooleanClause.Occur.MUST);
    }

    // Add review time matcher (timestamp)
    long reviewTime = searchOptions.getReviewsRecentThan();
    // A value of -1 means no time limit; otherwise reviews from that timestamp up to
    // Long.MAX_VALUE match.
    if (reviewTime != -1) {
      bq.add(LongPoint.newRangeQuery("__review_timestamp__", reviewTime, Long.MAX_VALUE), BooleanClause.Occur.MUST);
    }

    if (reviewType != null) {
      switch (reviewType) {
        case INSERT:
          bq.add(new TermQuery(new Term("__review_type__", "insert")), BooleanClause.Occur.MUST);
          break;
        case DELETE:
          bq.add(new TermQuery(new Term("__review_type__", "delete")), BooleanClause.Occur.MUST);
          break;
        case COMMENT:
          bq.add(new TermQuery(new Term("__review_type__", "comment")), BooleanClause.Occur.MUST);
          break;
        case INSERT_OR_DELETE:
          BooleanQuery.Builder idq = new BooleanQuery.Builder(); 
          idq.add(new TermQuery(new Term("__review_type__", "insert")), BooleanClause.Occur.SHOULD);
          idq.add(new TermQuery(new Term("__review_type__", "delete")), BooleanClause.Occur.SHOULD);
          idq.setMinimumNumberShouldMatch(1);
          bq.add(idq.build(), BooleanClause.Occur.MUST);
          break;
        case HIGHLIGHT:
          bq.add(new TermQuery(new Term("__review_type__", "highlight")), BooleanClause.Occur.MUST);
          break;
        default:
          break;
      }
    }

    return bq.build();
  }

  /**
   * Create the string pattern used for matching the result term and highlighting it.
   * This is the tricky part :).
   * 
   * @param text The user text to search for.
   * @return A pattern that can be used for matching the searched terms for creating the fragment view.
   */
  static String createTermMatchingPattern(String text, Analyzer analyzer) throws ParseException {
    StringBuilder regexp = new StringBuilder();
    boolean isSimple = true;
    // Proximity query
    List<String> proximityQuery = null;
    
    try {
      List<String> subRegexps = new ArrayList<String>();
      QueryParserTokenManager tm = new QueryParserTokenManager(new FastCharStream(new StringReader(text)));
      Token token = tm.getNextToken();

      while (token.kind != QueryParserConstants.EOF) {
        String tokenImage = token.image;
        Token nextToken =  tm.getNextToken();
        switch (token.kind) {
          case QueryParserConstants.QUOTED:
            if (nextToken.kind == QueryParserConstants.FUZZY_SLOP
                && Pattern.compile("~\\d+").matcher(nextToken.image).matches()) {
              // Proximity query
              if (proximityQuery == null) {
                proximityQuery = new ArrayList<String>(); 
              }
              proximityQuery.add(tokenImage);
              break;
            }
            // A plain phrase is matched like a regexp term, without its delimiters.
          case QueryParserConstants.REGEXPTERM:
            subRegexps.add(tokenImage.substring(1, tokenImage.length() - 1));
            break;
          case QueryParserConstants.TERM:
          case QueryParserConstants.PREFIXTERM:
          case QueryParserConstants.WILDTERM:
            // A term before a colon is a field name and, like stop words, adds nothing to the
            // pattern.
            if (nextToken.kind != QueryParserConstants.COLON && !isStopWord(tokenImage, analyzer)) {
              String re = RegExpUtil.convertWildcardToRegexp(tokenImage, false);
              subRegexps.add(re);
              break;
            }
            // Ignore stop words and fields.
            if (tokenImage.startsWith("@")) {
              // Only the default field is considered simple expression.
              isSimple = false;
            }
            break;
          default:
            break;
        }
        
        token = nextToken;
      }
        
      // Compound the pattern
      Iterator<String> iterator = subRegexps.iterator();
      while (iterator.hasNext()) {
        String re = iterator.next();
        regexp.append(re);
        if (iterator.hasNext()) {
          regexp.append("|");
        }
      }
      
      // Word boundaries include the underscore, so "id" matches inside "user_id" but not inside
      // "idle".
      String startWord = "(?<=\\b|_)";
      String endWord = "(?=\\b|_)";
      
      if (!subRegexps.isEmpty()) {
        regexp.insert(0, startWord + "(");
        regexp.append(")").append(endWord);
      }
      
      if (proximityQuery != null) {
        for (String string : proximityQuery) {
          String unquoted = string.substring(1, string.length() - 1);
          StringTokenizer t = new StringTokenizer(unquoted, " ");
          if (regexp.length() > 0) {
            regexp.append("|");
          }
          regexp.append("(");
          for (;t.hasMoreTokens();) {
            String nt = t.nextToken().trim();
            // Each proximity word is matched as a whole word, and words are joined lazily in
            // order, so "a b"~3 gives a pattern for a, then anything, then b.
            if (nt.length() > 0 && !isStopWord(nt, analyzer)) {
              regexp.append(startWord)
              .append(RegExpUtil.convertWildcardToRegexp(nt, false))
              .append(endWord);
              if (t.hasMoreTokens()) {
                regexp.append(".*?");
              }
            }
          }
          regexp.append(")");
        }
      }
    } catch (IndexOutOfBoundsException ex) {
      throw new ParseException(ex.getMessage());
    } catch (TokenMgrError error) {
      throw new ParseException(error.getMessage());
    }
    
    String ret = null;
    if (isSimple) {
      ret = regexp.toString();
      if (ret.trim().length() == 0) {
        ret = null;
      }
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("Term matching pattern: " + ret);
    }
    return ret;
  }

  /**
   * Rewrites the user's text so the Lucene QueryParser can handle it.
   * Wildcard terms starting with '*' or '?' are converted to regular expressions ('/.../').
   * Unless exact search is requested, plain terms that are not stop words and not field
   * names get a trailing '*'. If the expression contains only simple tokens, it is further
   * processed by {@link #rewriteWithAndAndWildcard(String, SearchOptions, Analyzer)}.
   * 
   * @param text The user text to search for.
   * @param searchOptions The search options.
   * @return The re-written text.
   * @throws ParseException 
   */
  static String rewrite(String text, SearchOptions searchOptions, Analyzer analyzer) throws ParseException {
    String ret = text;
    
    try {
      StringBuilder buf = new StringBuilder();
      boolean isSimple = true;
      QueryParserTokenManager tm = new QueryParserTokenManager(new FastCharStream(new StringReader(text)));
      Token nt = tm.getNextToken();
      while (nt.kind != QueryParserConstants.EOF) {
        String token = nt.image;
        if (logger.isDebugEnabled()) {
          logger.debug(token + "\t" + nt.kind);
        }
        switch (nt.kind) {
          case QueryParserConstants.COLON:
          case QueryParserConstants.QUOTED:
          case QueryParserConstants.TERM:
          case QueryParserConstants.PREFIXTERM:
          case QueryParserConstants.REGEXPTERM: 
            buf.append(token);
            break;
          case QueryParserConstants.WILDTERM:
            // Lucene wildcard terms cannot start with a wildcard, so such a term is sent as a
            // regular expression between slashes, for example "*ing" as "/...ing/".
            if (token.startsWith("*") || token.startsWith("?")) {
              buf.append('/');
              buf.append(RegExpUtil.convertWildcardToRegexp(token, false));
              buf.append('/');
            } else {
              buf.append(token);
            }
            break;
          default:
            isSimple = false;
            buf.append(nt.image);
            break;
        }

        // Boost markers and slops must follow their token without a space, and field names must
        // touch their colon.
        boolean addSpace = true;
        // Add a star to simple term that should be expanded
        boolean addStar = false;
        if (nt.kind == QueryParserConstants.CARAT) {
          addSpace = false;
        }

        if (!searchOptions.isExactSearch() && nt.kind == QueryParserConstants.TERM) {
          // Expanded search: add a star to the plain term.
          if (!isStopWord(nt.image, analyzer)) {
            // Do not allow star expansions for stop words
            addStar = true;
          }
        }
        
        nt = tm.getNextToken();
        if (nt.kind == QueryParserConstants.COLON) {
          // The term is a field name, it must stay unchanged and be followed directly by the colon.
          addStar = false;
          addSpace = false;
        }

        if (nt.kind == QueryParserConstants.CARAT || nt.kind == QueryParserConstants.FUZZY_SLOP) {
          addSpace = false;
        }
        
        if (addStar) {
          buf.append('*');
        }
        
        if (addSpace) {
          buf.append(' ');
        }
      }
      
      // Only expressions made of terms, phrases, regexps and colons are given extra operators; any
      // operator, bracket or boost keeps the user's own structure.
      if (isSimple) {
        ret = rewriteWithAndAndWildcard(buf.toString(), searchOptions, analyzer);
      } else {
        ret = buf.toString();
      }
    } catch (TokenMgrError error) {
      throw new ParseException(error.getMessage());
    }
    
    return ret;
  }
  
  /**
   * If the expression is simple do the following transformation:<br>
   * 1. Consecutive terms are joined with the default join operator ('AND' or 'OR').
   * 2. Unless exact search is requested, plain terms that are not stop words and not
   * field names get a trailing '*'.
   * 
   * @param text A simple valid Lucene query expression.
   * @param searchOptions The search options.
   * @return
   *      The, possible, modified text.
   * @throws ParseException 
   */
  static String rewriteWithAndAndWildcard(
      String text, 
      SearchOptions searchOptions, 
      Analyzer analyzer) throws ParseException {
    
    if (logger.isDebugEnabled()) {
      logger.debug("Is simple expression " + text);
    }
    
    SearchOptions.DefaultJoinOperator joinOperator = searchOptions.getDefaultJoinOperator();
    boolean exactSearch = searchOptions.isExactSearch();
    
    StringBuilder builder = new StringBuilder();
    try {
      QueryParserTokenManager tm = new QueryParserTokenManager(new FastCharStream(new StringReader(text)));
      Token token = tm.getNextToken();
      
      while (token.kind != QueryParserConstants.EOF) {
        boolean beforeColon = false;
        Token nextToken = tm.getNextToken();
        // The lexer returns an end-of-input token (EOF) rather than null, so this check only
        // guards the lookahead.
        if (nextToken != null) {
          beforeColon = nextToken.kind == QueryParserConstants.COLON; 
        }
        
        String tokenImage = token.image;
        switch (token.kind) {
          case QueryParserConstants.COLON:
          case QueryParserConstants.QUOTED:
          case QueryParserConstants.PREFIXTERM:
          case QueryParserConstants.WILDTERM:
          case QueryParserConstants.REGEXPTERM: 
            builder.append(tokenImage);
            break;
          case QueryParserConstants.TERM:
            builder.append(tokenImage);
            // When rewrite has already added a star the token is a wildcard term, so a star is
            // never appended twice.
            if (!exactSearch && !beforeColon && !isStopWord(tokenImage, analyzer)) {
              builder.append('*');
            }
            break;
          default:
            logger.error("Unexpected token " + tokenImage + " kind " + token.kind + " in simple expression " + text);
            break;
        }
        
        // An operator is placed only between two values, never after a field name, so "a b"
        // becomes "a* AND b*" and "title:a" stays joined.
        if (token.kind != QueryParserConstants.COLON && nextToken != null
            && (nextToken.kind == QueryParserConstants.TERM ||
                nextToken.kind == QueryParserConstants.QUOTED ||
                nextToken.kind == QueryParserConstants.WILDTERM ||
                nextToken.kind == QueryParserConstants.PREFIXTERM ||
                nextToken.kind == QueryParserConstants.REGEXPTERM)) {
          
          // Insert AND or OR operator
          if (joinOperator == SearchOptions.DefaultJoinOperator.AND) {
            builder.append(" AND ");
          } else {
            builder.append(" OR ");
          }
        }
        
        token = nextToken;
      }
    } catch (TokenMgrError error) {
      throw new ParseException(error.getMessage());
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("After wildcard replacement: " + builder);
    }

    return builder.toString();
  }

  /**
   * Verify if the expression is a stop word or not.
   * 
   * @param tokenText The expression to verify
   * @return true if it is an analyzer stop word.
   * @throws ParseException When the token cannot be analyzed.
   */
  static boolean isStopWord(String tokenText, Analyzer analyzer) throws ParseException {
    boolean isStopWord = false;
    try {
      // A token counts as a stop word when the analyzer produces no tokens from it; the field name
      // only selects the analyzer's per-field behaviour.
      TokenStream tokenStream = analyzer.tokenStream("x2", new StringReader(tokenText));
      tokenStream.reset();
      isStopWord = !tokenStream.incrementToken();
      tokenStream.close();
    } catch (IOException e) {
      logger.warn(e.getMessage(), e);
      // Analysis failure is raised as a ParseException so the whole search fails instead of
      // guessing.
      throw new ParseException("Could not determine if '" + tokenText + "' is a stop word");
    }
    return isStopWord;
  }

}
