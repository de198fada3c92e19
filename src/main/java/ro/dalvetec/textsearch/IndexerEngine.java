package ro.dalvetec.textsearch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.StopwordAnalyzerBase;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MultiCollector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;
import org.apache.lucene.util.BytesRefIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.analyzer.HyphenAwareCompoundWordAnalyzer;
import ro.dalvetec.textsearch.completion.CompletionEngine;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.CompletionWhitespaceAnalyzer;
import ro.dalvetec.textsearch.completion.ContentReconstructor;
import ro.dalvetec.textsearch.completion.ScoredCompletion;
import ro.dalvetec.textsearch.io.TextSearchIOUtil;
import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.props.InputSourceWithProperties;
import ro.dalvetec.textsearch.props.ResourceProperties;
import ro.dalvetec.textsearch.props.ResourcePropertiesProvider;
import ro.dalvetec.textsearch.util.Pair;
import ro.dalvetec.textsearch.util.TextSearchEqualer;
import ro.dalvetec.textsearch.xml.XMLOptions;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * Index engine class that allows the indexing of resources and retrieves documents from an
 * associated index.
 */
public class IndexerEngine {
  /**
   * index default directory (used for compatibility with old index settings)
   */
  private static final File INDEX_DIR = new File("index");

  private static final Logger logger = LoggerFactory.getLogger(IndexerEngine.class.getName());

  /**
   * ReadWriteLock used to avoid reading the index while writing it...
   */
  private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
  /**
   * Lock used when creating the searcher to avoid some synchronization problems that take place
   * when deleting the index and querying it.
   */
  private final ReentrantLock createSearcherLock = new ReentrantLock();

  /**
   * Index searcher
   */
  private volatile IndexSearcher   searcher;
  /** Converts coming URLs to indexable documents */
  private DocumentFactory documentFactory ;

  IndexerEngine() {
    this(INDEX_DIR);
  }

  public IndexerEngine(File indexDirFile) {
    this(indexDirFile, new XMLOptionsForTests(), new IndexingOptions(null, true, true, null, null, true, "UTF-8", -1, false, null));
  }
  /**
   * When this field is non null the index has a problem and it will throw an {@link IOException} when a query is
   * executed.
   */
  private IOException indexProblem = null;

  /**
   * The options related to compatibility*/
  private final Compatibility compatibility;

  /**
   * The options related to XML specific indexing */
  private final XMLOptions xmlOptions;

  /**
   * The options related to indexing (prefix field and other options)
   */
  private IndexingOptions indexingOptions;

  /** Tags and classes whose content is not indexed */
  protected List<String> tagsAndClassesToIgnore = null;

  /** The analyzer to be used by the engine during indexing */
  private Analyzer indexingAnalyzer;

  /** The analyzer to be used by the engine during searching */
  private Analyzer searchingAnalyzer;

  /**
   * The directory where the index will be serialized and deserialized
   */
  private Directory indexDir;

  /** Directory where the index files go */
  private File indexDirFile;

  /**
   *
   * @param indexDirFile The directory where the index will be serialized and deserialized.
   */
  public IndexerEngine(File indexDirFile, XMLOptions xmlOptions, IndexingOptions indexingOptions) {
    this(indexDirFile, new Compatibility(indexDirFile), xmlOptions, indexingOptions);
  }
  /**
   *
   * @param indexDirFile The directory where the index will be serialized and deserialized.
   */
  IndexerEngine(File indexDirFile, Compatibility compatibility, XMLOptions xmlOptions, IndexingOptions indexingOptions) {
    if(logger.isDebugEnabled()) {
      logger.debug("Building an indexer over " + TextSearchURIUtil.maskPasswords(String.valueOf(indexDirFile)));
    }
    this.compatibility = compatibility;
    this.indexDirFile = indexDirFile;
    this.xmlOptions = xmlOptions;
    try {
      // Exceptions are swallowed so construction always succeeds; a failure is still visible
      // through isValid() and the next getSearcher() call, because indexProblem was set before the
      // rethrow.
      setIndexingOptions(indexingOptions);
    } catch (IOException ignore) {
     // Ignore
    }
  }

  /**
   * Set indexing options to this indexer. The index is deleted ONLY if the previous options are not equal with the new
   * ones.
   * @param indexingOptions The new indexing options to be set to this indexer.
   * @return true if the index was cleared, otherwise false.
   * @throws IOException If problems occur.
   */
  public boolean setIndexingOptions(IndexingOptions indexingOptions) throws IOException {
    boolean clearedIndex = false;
    rwl.writeLock().lock();
    try {
      if (!TextSearchEqualer.verifyEquals(this.indexingOptions, indexingOptions)) {
        this.indexingOptions = indexingOptions;
        // The old writers, searcher and directory are closed before the compatibility handling may
        // rewrite the index folder, and before a new directory is opened on the same path.
        try {
          close(false);
          compatibility.handleCompatibility(indexingOptions);
          indexDir = new SimpleFSDirectory(indexDirFile.toPath());
          documentFactory =  new DocumentFactory(xmlOptions, indexingOptions);
          // An index without data is reported as cleared
          clearedIndex = !hasData();
        } catch (IOException ex) {
          // Error at compatibility handling *must* invalidate the index.
          logger.error(ex.getMessage(), ex);
          this.indexProblem = ex;
          throw ex;
        }
        // Analyzers are only rebuilt when the options actually change; equal options leave the
        // open directory and analyzers untouched and return false.
        createAnalyzers();
      }
    } finally {
      rwl.writeLock().unlock();
    }
    return clearedIndex;
  }

  /**
   * Check if the index is valid and if it does correspond to the caller settings.
   * @return <code>true</code> OK, the index corresponds to the builder settings and is valid.
   * <code>false</code> if a serious problem was encountered during index creation.
   */
  public boolean isValid() {
    return indexProblem == null;
  }

  /**
   *
   * @param q the query to search for; this query should have been parsed using Lucene's query parser
   * or by the searcher itself
   * @param queryTermsPattern matching pattern
   * @param searchOptions Options that configure the search behavior.
   * @return a result containing the set of documents in this engine's index that match the query,
   * the total number of matched documents, and a matching pattern as a regular expression
   * @throws IOException if something goes wrong while searching
   * @throws ParseException if something goes wrong while parsing the query
   */
  private SearchResult search(Query q, String queryTermsPattern, SearchOptions searchOptions) throws IOException, ParseException {
    Set<String> toDeleteURIs = new HashSet<>();
    int deleted = 0;
    IndexSearcher searcher = getSearcher();
    if (searcher == null) {
      throw new IOException("There is no index structure at: " + INDEX_DIR + ". Make sure you build the index first.");
    } else {
      // The page collector keeps at most getMaximumHitsNumber() documents, while the total-hit
      // collector counts every match, so the reported total can exceed the returned array length.
      TopScoreDocCollector docsCollector = TopScoreDocCollector.create(searchOptions.getMaximumHitsNumber(), 0);
      TotalHitCountCollector hitsCollector = new TotalHitCountCollector();
      Collector collector = MultiCollector.wrap(docsCollector, hitsCollector);
      long t0 = System.currentTimeMillis();
      searcher.search(q, collector);
      long t1 = System.currentTimeMillis();
      if(logger.isDebugEnabled()) {
        logger.debug("Search took: " + (t1 - t0));
      }

      ScoreDoc[] hits = docsCollector.topDocs().scoreDocs;
      List<Document> docs = new ArrayList<>(hits.length);
      for (int i = 0; i < hits.length; i++) {
        int docId = hits[i].doc;
        Document d = searcher.doc(docId);
        String uri = d.get("__uri__");
        // A missing local file is dropped from the result here, but it is only removed from the
        // index later by cleanupStaleDocuments under the write lock, because this path only holds
        // the read lock.
        if(!exists(uri)) {
          if(logger.isDebugEnabled()) {
            logger.debug("Document does not exist. Removing from index: " + TextSearchURIUtil.maskPasswords(uri));
          }
          toDeleteURIs.add(uri);
          deleted++;
        } else {
          docs.add(d);
        }
      }

      SearchOptions.SearchScope scope = searchOptions.getSearchScope();
      SearchOptions.ReviewReturnStructureMode reviewReturnMode = searchOptions.getReviewReturnMode();
      if (scope == SearchOptions.SearchScope.IN_REVIEWS) {
        switch (reviewReturnMode) {
          case REVIEWS_ONLY:
            break;
          case MAIN_RESOURCES_ONLY:
            // Main documents are looked up again by URI, one per distinct URI in first-hit order;
            // a URI with no main document adds a null entry.
            docs = getMainResourcesDocuments(docs);
            break;
          // Each main resource is followed by the hits with the same URI, in hit order. The loop
          // walks the main list backwards so inserting reviews after index i does not move the
          // main resources that are still to be handled.
          case INTERLEAVED:
            LinkedHashSet<Document> reviewDocs = new LinkedHashSet<>(docs);
            List<Document> mainDocs = this.getMainResourcesDocuments(docs);
            for (int i = mainDocs.size() - 1; i >= 0; i--) {
              Document mainResource = mainDocs.get(i);
              int pos = i + 1;
              for (Iterator<Document> reviewsIter = reviewDocs.iterator(); reviewsIter.hasNext(); ) {
                Document review = reviewsIter.next();
                if (TextSearchEqualer.verifyEquals(review.get("__uri__"), mainResource.get("__uri__"))) {
                  // The review set also contains the main document's own hit, since review and
                  // main entries share the __uri__ value, so every hit with that URI is placed
                  // after its main resource.
                  mainDocs.add(pos++, review);
                }
              }
            }
            docs = mainDocs;
            break;
          default:
            logger.error("Programming error." +
                    "Should not get here", new Exception());
            break;
        }
      }

      // Only stale hits inside the returned page are subtracted; stale matches beyond the page
      // stay in the total. For example, 120 matches, a page of 50 and 3 missing files give a total
      // of 117.
      return new SearchResult(docs.toArray(new Document[0]), hitsCollector.getTotalHits() - deleted, queryTermsPattern,
              toDeleteURIs);
    }
  }

  private List<Document> getMainResourcesDocuments(List<Document> reviewDocs) throws IOException {
    List<Document> mainDocs = new ArrayList<>();
    Set<String> mainDocsUris = new LinkedHashSet<>();
    for (Document d : reviewDocs) {
      String uri = d.get("__uri__");
      mainDocsUris.add(uri);
      }
    for (String uri : mainDocsUris) {
        mainDocs.add(getDocumentForURI(uri));
      }
    return mainDocs;
  }

  static boolean exists(String uri) {
    boolean exists = false;
    if(uri != null) {
      // Only file: URIs can be checked without opening a connection, so every other scheme counts
      // as existing; a malformed file URI counts as missing and is therefore purged on the next
      // search.
      if (!uri.startsWith("file:")) {
        // no way to determine if doc exists without deferencing
        exists = true;
      } else {
        try {
          exists = new File(new URI(uri)).exists();
        } catch (URISyntaxException e) {
          exists = false;
        }
      }
    }
    return exists;
  }

  /**
   * Index the file or the directory and its subfiles or subdirectories
   * @param file The file or directory to index.
   * @throws IOException If can't index because some resource could not be properly indexed.
   * @throws org.apache.lucene.queryparser.classic.ParseException
   * @throws java.net.URISyntaxException
   */
  public void index(File file) throws IOException, ParseException,
          URISyntaxException {
    rwl.writeLock().lock(); try {
      IndexWriter writer = createIndexWriter();
      try {
        BytesRefBuilder tBytesRef = new BytesRefBuilder();
        indexDocs(writer, file, getSearcher(), tBytesRef);
      } finally {
        closeSearcher();
        closeIndexWriter(writer);
      }
    } finally {
      rwl.writeLock().unlock();
    }
  }

  protected void closeIndexWriter(IndexWriter writer) throws IOException {
    if(logger.isDebugEnabled()) {
      logger.debug("Now closing the writer.");
    }
    writer.close();
    if(logger.isDebugEnabled()) {
      logger.debug("Writer closed normally.");
    }
  }

  /**
   * Get all the root names indexed (not analyzed).
   *
   * @return All the root names indexed (not analyzed), in alphabetical order. If the index was not
   * type aware or if there is no index at all this array will be empty but never null.
   * @see IndexingOptions#getRootsMapping()
   */
  public String[] getAllRootNames() throws IOException {
    rwl.readLock().lock(); try {
      ArrayList<String> names = new ArrayList<>();
      IndexSearcher  searcher = getSearcher();
      if (searcher != null) {
        LuceneDictionary dict = new LuceneDictionary(searcher.getIndexReader(), "__xml_root__");
        BytesRefIterator wordsIterator = dict.getEntryIterator();
        for (BytesRef word = wordsIterator.next(); word != null; word = wordsIterator.next()) {
          names.add(word.utf8ToString());
        }
        Collections.sort(names);
      }
      return names.toArray(new String[names.size()]);
    } finally {
      rwl.readLock().unlock();
    }
  }
  /**
   * Get existing index searcher.
   *
   * @return The index searcher or null if there is no index created.
   * @throws IOException
   */
  IndexSearcher getSearcher() throws IOException {
    // Once setIndexingOptions has recorded a failure, every query path fails through here; nothing
    // shown resets indexProblem, so the engine stays invalid.
    if(this.indexProblem != null) {
      throw new IOException("Cannot execute query. The index had a problem when it was created: " + this.indexProblem, this.indexProblem);
    }
    // Double-checked creation: the volatile field makes a searcher published by one thread visible
    // to others, and the lock keeps two threads from each opening a reader and leaking one of
    // them.
    if (searcher == null) {
      try {
        createSearcherLock.lock();
        if (searcher == null) {
          try {
            IndexReader reader = DirectoryReader.open(indexDir);
            searcher = new IndexSearcher  (reader);
          } catch (IndexNotFoundException ex) {
            if(logger.isDebugEnabled()) {
              logger.debug("No index found.");
            }
            // A missing index is not an error here; callers receive null and treat it as "no index
            // yet".
            searcher = null;
          }
        }
      } finally {
        createSearcherLock.unlock();
      }
    }
    return searcher;
  }

  /**
   * Indexes the given file using the given writer, or if a directory is given, recurses over files
   * and directories found under the given directory.
   *
   * @param writer the index writer
   * @param file Can be a file or a directory
   * @throws IOException If can't index because some resource could not be properly indexed.
   * @throws ParseException When a query was messed up....
   */
  private void indexDocs(IndexWriter writer, File file,
          IndexSearcher searcher, BytesRefBuilder tBytesRef) throws IOException, ParseException,
          URISyntaxException {
    // hidden files are not indexed
    if (file.isHidden()) {
      //Nothing just get out
    } else if (file.isDirectory()) {
      File[] files = file.listFiles();
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          indexDocs(writer, files[i], searcher, tBytesRef);
        }
      }
    } else {
      indexURL(writer, file.getCanonicalFile().toURI().toURL(), searcher, tBytesRef, null);
    }
  }

  /**
   * Index the given URL iterator.


   * @param resources Resources iterator to index.
   * @return statistics with result from indexing each resource
   * @throws java.io.IOException If can't index because some resource could not be properly indexed.
   * @throws CannotIndexLargeFileException
   */
  public Map<IndexingResult, Integer> index(Iterator<URL> resources)
    throws IOException, CannotIndexLargeFileException
  {
    return this.index(resources, null, null);
  }

  /**
   * Index the given URL iterator.


   * @param resources Resources iterator to index.
   * @param propsProvider Provides a parser to be used for a specific resource.
   * @param errorHandler Who to report errors.
   * @return Indexing result statistics.
   * @throws java.io.IOException If can't index because some resource could not be properly indexed.
   */
  public Map<IndexingResult, Integer> index(Iterator<URL> resources,
    ResourcePropertiesProvider propsProvider,
    ErrorHandler errorHandler) throws IOException {
    if (errorHandler == null) {
      errorHandler = new DefaultErrorHandler();
    }
    Map<IndexingResult, Integer> statistics = new EnumMap<>(IndexingResult.class);
    rwl.writeLock().lock(); try {
      // Create a writer and a searcher only once for all the resources
      IndexWriter writer = createIndexWriter();
      IndexSearcher searcher = getSearcher();
      // Just initialize by hand
      statistics.put(IndexingResult.UPDATED, 0);
      statistics.put(IndexingResult.SKIPPED, 0);
      // Avoids creating the object each time
      BytesRefBuilder tBytesRef = new BytesRefBuilder();
      try {

        // closeRequest() is checked before each resource, so a concurrent close() ends the batch
        // after the current URL; the resources not yet consumed stay in the iterator and are not
        // counted in the statistics.
        while (resources.hasNext() && !closeRequest()) {
          URL url = resources.next();
          try {
            IndexingResult ir = indexURL(writer, url, searcher, tBytesRef, propsProvider);
            int currentValue = statistics.get(ir);
            statistics.put(ir, ++currentValue);
          } catch (CannotIndexLargeFileException ex) {
            // This is a fatal exception (most likely there is not enough memory)
            throw ex;
          } catch (URISyntaxException uex) {
            // This will be logged and we keep indexing
            errorHandler.warning(url, uex);
          } catch(IOException uex) {
            errorHandler.error(url, uex);
          }
        }
      } finally {
        // The searcher is closed before the writer, and it must be closed at all: it was opened on
        // the pre-batch snapshot, and the next getSearcher() has to reopen the reader to see the
        // new documents.
        closeSearcher(); // reset MRU order
        closeIndexWriter(writer);
      }
    } finally {
      rwl.writeLock().unlock();
    }
    return statistics;
  }

  /**
   * Checks if a close request was made.
   * @return If a close request was made.
   */
  protected boolean closeRequest() {
    return closingFlag.get() > 0;
  }

  /**
   * Create an index writer to be used.
   *
   * @return Writer index writer that can be used to modify an index.

   * @throws java.io.IOException If there is a problem with obtaining the Writer.
   */
  protected IndexWriter createIndexWriter() throws IOException {
    createAnalyzers();
    IndexWriterConfig config = new IndexWriterConfig(indexingAnalyzer);
    // Make a writer to create the index
    IndexWriter writer = new IndexWriter(indexDir, config);
    // Only weak references are kept so a writer dropped by its user does not stay reachable;
    // close() still closes writers that are alive.
    indexWriterList.add(new WeakReference<>(writer));
    return writer;
  }

  private static final LangToAnalyzer langToAnalyzer = new LangToAnalyzer();
  /**
   * Create an analyzer for a given language.
   * @param lang Language to be used to create the analyzer.
   * @param stopWords Stop words. Optional. <code>null</code> for language default ones.
   * @param breakCompoundWords If we have to break compound words in separate tokens
   * @return The analyzer.
   */
  public static Analyzer createAnalyzer(String lang, List<String> stopWords, boolean breakCompoundWords) {
    Analyzer analyzer;

    // English and a null language both use the hyphen-aware analyzer; unknown languages fall back
    // to it too, so the result is never null.
    if(lang == null || "en".equals(lang)) {
      analyzer = createHyphenAwareAnalyzer(stopWords, breakCompoundWords);
    } else {
      analyzer =  langToAnalyzer.buildAnalyzer(lang, stopWords);
      if(analyzer == null) {
        // Not language specific analyzer found. Use hyphen analyzer as a fallback
        analyzer = createHyphenAwareAnalyzer(stopWords, breakCompoundWords);
      }
    }

    // The completion-terms field always uses the whitespace analyzer, whatever the language, so
    // completions see whole tokens.
    Map<String, Analyzer> fieldAnalyzers = new HashMap<>(1);
    fieldAnalyzers.put("__completion_terms__", new CompletionWhitespaceAnalyzer());
    analyzer = new PerFieldAnalyzerWrapper(analyzer, fieldAnalyzers);
    return analyzer;
  }

  private static Analyzer createHyphenAwareAnalyzer(List<String> stopWords, boolean breakCompoundWords) {
    HyphenAwareCompoundWordAnalyzer analyzer;
    if(stopWords != null) {
      // The stop-word set ignores case.
      analyzer = new HyphenAwareCompoundWordAnalyzer(breakCompoundWords, new CharArraySet(stopWords, true));
    } else {
      analyzer = new HyphenAwareCompoundWordAnalyzer(breakCompoundWords);
    }

    return analyzer;
  }

  /**
   * Create indexing and searching analyzers.
   */
  private void createAnalyzers() {
    // Compound words are split only at indexing time; the search analyzer keeps them whole, so a
    // compound query still matches the split parts stored in the index.
    indexingAnalyzer = createAnalyzer(indexingOptions.getLang(), indexingOptions.getStopWords(), true);
    // Make sure we use the same analyzer/lang used to index the search components
    searchingAnalyzer = createAnalyzer(indexingOptions.getLang(), indexingOptions.getStopWords(), false);
  }

  private List<WeakReference<IndexWriter>> indexWriterList = new ArrayList<>(2);
  /**
   * Result of indexing a URL.
   */
  public enum IndexingResult{
    SKIPPED,
    UPDATED,
    /**
     * SKIPPED_CONTENT_ERROR it can only be returned by last modified indexers
     */
    SKIPPED_CONTENT_ERROR
  }


  /**
   * Indexes the given file which located at the given URL with the given indexWriter.
   *
   * @param writer Index writer.
   * @param url the URL of the file to be indexed
   * @param searcher
   * @param tBytesRef
   * @param propsProvider
   * @throws IOException If some I/O problem occurs.
   * @return The result of indexing this file.
   * @throws java.net.URISyntaxException
   */
  IndexingResult indexURL(IndexWriter writer, URL url,
          IndexSearcher searcher, BytesRefBuilder tBytesRef,
          ResourcePropertiesProvider propsProvider) throws IOException, URISyntaxException {

    if(logger.isDebugEnabled()) {
      logger.debug("Indexing URL " + TextSearchURIUtil.maskPasswords(String.valueOf(url)));
    }
    IndexingResult ir = null;
    URLConnection connection = null;
    try {
      connection = openConnection(url);
      ResourceProperties props = getAssociatedProperties(url, propsProvider);
      ResourceInfo resourceInfo = getResourceInfo(connection, props);
      if (resourceInfo.shouldIndex()) {
        boolean isAlreadyInIndex = isAlreadyInIndex(searcher, tBytesRef,
                resourceInfo);
        ReusableMeta meta = getReusableMeta(tBytesRef, resourceInfo, props);
        // A resource is skipped only when a document with the same URI and exact modification time
        // exists and its reusable-topic flag has not changed; a flag change forces reindexing even
        // for an unchanged file.
        if (isAlreadyInIndex && meta.isSameReusableState()) {
          if (logger.isDebugEnabled()) {
            logger.debug("Skipped \t" + resourceInfo.getUriStrNoUI()
                    + ",  is already in index.");
          }
          ir = IndexingResult.SKIPPED;
        } else {
          InputStream inputStream = null;
          try {
            Document[] docs = null;
            boolean addToIndex = true; // add to index if there are no errors
            if (resourceInfo.shouldIndexContent()) {
              try {
                Pair<Document[], InputStream> p = indexContent(props,
                        resourceInfo, connection);
                docs = p.getLeft();
                inputStream = p.getRight();
              } catch (IOException ex) {
                // If we cannot parse and index the file then the resource is
                // just skipped. Other java errors (like OOM) should not be
                // ignored.
                if (logger.isDebugEnabled()) {
                  logger.debug("The resource "
                          + resourceInfo.getUriStrNoUI()
                          + " cannot be opened due to: " + ex);
                }
                // A parse or read failure on a local file skips it entirely, so any previous entry
                // stays in the index. Remote resources still get a metadata-only document, because
                // docs stays null.
                if (resourceInfo.isLocalFile()) {
                  // Not indexed at all
                  logger.debug("A local file with problems");
                  addToIndex = false;
                }
              }
            }
            if (addToIndex) {
              addDocumentsToIndex(writer, resourceInfo, meta, docs);
              ir = IndexingResult.UPDATED;
            } else {
              ir = IndexingResult.SKIPPED;
            }
          } catch (OutOfMemoryError ex) {
            // We have to signal the index environment that there was a problem
            if (logger.isDebugEnabled()) {
              logger.debug("File too large to index: "
                      + resourceInfo.getUriStrNoUI());
            }
            // OutOfMemoryError is turned into CannotIndexLargeFileException, which the batch loop
            // rethrows, so one oversized resource ends the whole indexing run.
            throw new CannotIndexLargeFileException(
                    resourceInfo.getUriStrNoUI());
          } catch (IOException e) {
            throw new IOException("Failed to index: " + TextSearchURIUtil.maskPasswords(String.valueOf(url)), e);
          } finally {
            if (inputStream != null) {
              inputStream.close();
            }
          }
        }
      } else {
        ir = IndexingResult.SKIPPED;
      }
    } finally {
      closeConnection(connection);
    }
    return ir;

  }

  private void addDocumentsToIndex(IndexWriter writer,
          ResourceInfo resourceInfo, ReusableMeta meta, Document[] docs)
          throws IOException {
    // A resource with no content documents still gets one empty document, so its URI, file name
    // and modification metadata become searchable and the skip check works next time.
    if (docs == null) {
      docs = new Document[]{new Document()};
    }
    // All documents for this URI, including old review and reusable markers, are deleted before
    // the new ones are added. The delete is done once per resource, not once per document.
    writer.deleteDocuments(new Term[]{
      new Term("__uri__", resourceInfo.getUriStrNoUI())});
    // Outside the for to reduce the number of deleteDocuments calls

    boolean uriContainsReview = false;
    for (Document doc : docs) {
      // Once any document of the resource carries a review type, one __reviewed_topic__ marker
      // document is added after the loop.
      uriContainsReview = uriContainsReview || doc.get("__review_type__") != null;
      addGenericMeta(resourceInfo, doc);
      if (logger.isDebugEnabled()) {
        logger.debug("Updated \t" + resourceInfo.getUriStrNoUI() + " " + doc);
      }
      writer.addDocument(doc);
    }

    addReviewMeta(writer, uriContainsReview, resourceInfo);
    addReusableMeta(writer, meta, resourceInfo);
  }

  private Pair<Document[], InputStream> indexContent(ResourceProperties props,
          ResourceInfo resourceInfo, URLConnection connection) throws IOException {
    InputSourceWithProperties source = new InputSourceWithProperties(props);
    URL url = resourceInfo.getUrl();
    InputStream inputStream = null;
    Document[] docs = null;
    try {
        inputStream = getInputStream(url, resourceInfo.getUri(), connection);
        source.setByteStream(inputStream);
        source.setSystemId(resourceInfo.getUriStr());
      docs = documentFactory.buildDocumentsFor(source, resourceInfo.getContentLength(), tagsAndClassesToIgnore);
    } catch (DocumentCreator.ParseException e) {
      // If structured parsing fails, the stream is reopened from a fresh connection and the
      // content is indexed as plain text; if that also fails, docs stays null and only metadata is
      // indexed.
      logger.debug("Got exception when parsing " + e, e);
      try {
        // inputStream is known to be non-null here, because a ParseException can only come from
        // buildDocumentsFor, which runs after the stream is opened.
        inputStream.close();
        closeConnection(connection);
        connection = openConnection(url);
        inputStream = getInputStream(url, resourceInfo.getUri(), connection);
        source.setByteStream(inputStream);
        // Finally index the content using the plain text parser
        docs = new Document[]{documentFactory.buildPlainTextDocumentFor(source)};
       } catch (IOException ex) {
        if (logger.isDebugEnabled()) {
          logger.debug("Could not parse as text "
                  + resourceInfo.getUriStrNoUI() + " due to  " + ex, ex);
        }
      }
    }
    // The stream is returned open; the caller closes it in its finally block after the documents
    // are added, so documents can still read from it.
    return new Pair<>(docs, inputStream);
  }

  private boolean isAlreadyInIndex(IndexSearcher searcher, BytesRefBuilder tBytesRef, ResourceInfo resourceInfo) throws IOException {
    boolean isAlreadyInIndex = false;
    if (searcher != null) {
      BooleanQuery.Builder bq = new BooleanQuery.Builder();
      // The builder is reused across calls to avoid allocating per resource; it is overwritten on
      // every call, so it must not be shared between threads.
      tBytesRef.copyChars(resourceInfo.getUriStrNoUI());
      bq.add(new TermQuery(new Term("__uri__", tBytesRef.get())), BooleanClause.Occur.MUST);
      // Use the associated point. This query will take a long time if the DocumentFactory is using Term's
      bq.add(LongPoint.newRangeQuery("__modified__",
                resourceInfo.getLastModified(),  resourceInfo.getLastModified()), BooleanClause.Occur.MUST);
      TopDocs topDocs = searcher.search(bq.build(), 1);
      isAlreadyInIndex = topDocs.totalHits.value > 0L;
    } else {
      logger.debug("There is no searcher yet.");
    }
    return isAlreadyInIndex;
  }

  protected ResourceInfo getResourceInfo(URLConnection connection, ResourceProperties props) throws URISyntaxException {
    return new ResourceInfo(connection, indexingOptions, props);
  }

  private ResourceProperties getAssociatedProperties(URL url,
          ResourcePropertiesProvider propsProvider) {
    return propsProvider != null ? propsProvider.getProperties(url) : null;
  }

  private ReusableMeta getReusableMeta(BytesRefBuilder tBytesRef, ResourceInfo resourceInfo,
          ResourceProperties props) throws IOException {
    boolean wasReusableTopic = false;
    boolean isReusableTopic = props != null && props.isReusableTopic();
    Document doc = getReusableMetaDocument(tBytesRef, resourceInfo);
    if (doc != null) {
      wasReusableTopic = true;
    }
    return new ReusableMeta(isReusableTopic, wasReusableTopic);
  }

  private Document getReusableMetaDocument(BytesRefBuilder tBytesRef,
          ResourceInfo resourceInfo) throws IOException {
    Document doc = null;
    // This reads the field directly instead of calling getSearcher(), so while no searcher is open
    // the resource counts as never having been a reusable topic.
    if (searcher != null) {
      tBytesRef.copyChars(resourceInfo.getUriStrNoUI());
      BooleanQuery.Builder bq = new BooleanQuery.Builder();
      bq.add(new TermQuery(new Term("__uri__", tBytesRef.get())), BooleanClause.Occur.MUST);
      bq.add(new TermQuery(new Term("__reusable_topic__", String.valueOf(Boolean.TRUE))),
              BooleanClause.Occur.MUST);
      TopScoreDocCollector docsCollector = TopScoreDocCollector.create(1, 0);
      searcher.search(bq.build(), docsCollector);
      ScoreDoc[] hits = docsCollector.topDocs().scoreDocs;
      if (hits.length > 0) {
        doc = searcher.doc(hits[0].doc);
      }
    } else {
      logger.debug("There is no searcher yet.");
    }
    return doc;
  }

  private void addReviewMeta(IndexWriter writer, boolean uriContainsReview,  ResourceInfo resourceInfo) throws IOException {
    if (uriContainsReview) {
      if (logger.isDebugEnabled()) {
        logger.debug("Adding review meta: " + resourceInfo.getUriStrNoUI() + ", contains review" +  uriContainsReview);
      }
      Document newDocument = new Document();
      newDocument.add(new StringField("__reviewed_topic__",  "true", Field.Store.YES));
      newDocument.add(new StringField("__uri__", resourceInfo.getUriStrNoUI(), Field.Store.YES));
      writer.addDocument(newDocument);
    }
  }

  private void addReusableMeta(IndexWriter writer, ReusableMeta meta, ResourceInfo resourceInfo) throws IOException {
    if (meta.isReusableTopic()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Adding reusable meta: {}",  resourceInfo.getUriStrNoUI());
      }
      Document newDocument = new Document();
      // Only the true value is ever written; the field is not stored, so it can be queried but
      // never read back from a document.
      newDocument.add(new StringField("__reusable_topic__", String.valueOf(meta.isReusableTopic()), Field.Store.NO));
      newDocument.add(new StringField("__uri__", resourceInfo.getUriStrNoUI(), Field.Store.YES));
      writer.addDocument(newDocument);
    }
  }

  /**
   * Get the set of URIs that are labeled as reusable topics.
   *
   * @return The set of URI strings that are reusable topics.
   */
  public Set<String> getIndexedReusableTopics() throws IOException {
    rwl.readLock().lock(); try {
      BooleanQuery.Builder bq = new BooleanQuery.Builder();
      bq.add(new TermQuery(new Term("__reusable_topic__", Boolean.TRUE.toString())),
              BooleanClause.Occur.MUST);
      HashSet<String> uris = new HashSet<>();
      IndexSearcher  searcher = getSearcher();
      if (searcher != null) {
        TopDocs hits = searcher.search(bq.build(), Integer.MAX_VALUE);
        // This loops over totalHits.value, which is valid only while that count is exact and
        // equals the number of returned score docs; Integer.MAX_VALUE as the limit asks for every
        // hit.
        for (int i = 0; i < hits.totalHits.value; i++) {
          int docID = hits.scoreDocs[i].doc;
          Document doc = searcher.doc(docID);
          uris.add(doc.getField("__uri__").stringValue());
        }
      }
      return uris;
    } finally {
      rwl.readLock().unlock();
    }
  }

  protected void closeConnection(URLConnection connection) {
    if (connection instanceof HttpURLConnection) {
      ((HttpURLConnection) connection).disconnect();
    }
  }

  protected URLConnection openConnection(URL url) throws IOException {
    return url.openConnection();
  }

  private void addGenericMeta(ResourceInfo resourceInfo, Document doc) {
    doc.add(new StringField("__uri__", resourceInfo.getUriStrNoUI(),  Field.Store.YES));
    // Add the LC uri to be able to do case insensitive queries
    String searchURIStr = TextSearchURIUtil.uncorrect(resourceInfo.getUriNoUI(), false).toLowerCase();
    doc.add(new StringField("__lc_uri__", searchURIStr, Field.Store.YES));
    // Anchors are stripped from non-file URIs only. The file name is taken from both the exact and
    // the lowercased URI, for case-sensitive and case-insensitive file-name queries.
    boolean removeAnchors = !"file".equals(resourceInfo.getUri().getScheme());
    String fileName = TextSearchIOUtil.extractFileName(resourceInfo.getUriStrNoUI(), removeAnchors);
    doc.add(new StringField("__file_name__", fileName, Field.Store.YES) );
    String searchFileName = TextSearchIOUtil.extractFileName(searchURIStr, removeAnchors);
    doc.add(new StringField("__lc_file_name__", searchFileName, Field.Store.YES) );

    // The modification time is added twice: as a point for the exact-range lookup in
    // isAlreadyInIndex, and as a stored value so it can be read back from a document.
    doc.add(new LongPoint("__modified__",
            new long[]{resourceInfo.getLastModified()}));
    doc.add(new StoredField("__modified__",
            resourceInfo.getLastModified()));
    // Add a default review type to be able to mark that there is no review info
    if (doc.get("__review_type__") == null) {
      // The "<NULL>" marker lets getDocumentForURI select the main document and getReviewDocuments
      // exclude it; an entry without any review type would match neither query.
      doc.add(new StringField("__review_type__", "<NULL>", Field.Store.YES));
    }
  }

  private final InputStream getInputStream(URL url, URI uri, URLConnection connection)
          throws IOException {
    InputStream is;
    if ("file".equals(url.getProtocol())) {
      is = new FileInputStream(TextSearchIOUtil.fileFromURI(uri));
    } else {
      is = connection.getInputStream();
    }
    return is;
  }

  /**
   * Clears the index (deletes all the index's files) associated with this indexer.
   * @throws IOException
   */
  public void clearIndex() throws IOException {
    rwl.writeLock().lock(); try {
      close();
      // close() releases the directory and all writers before the files are deleted, and a new
      // directory is opened on the same path afterwards so the engine stays usable.
      TextSearchIOUtil.deleteDir(indexDirFile);
      this.indexDir = new SimpleFSDirectory(indexDirFile.toPath());
    } finally {
      rwl.writeLock().unlock();
    }
  }

  /**
   * Init the index adding the text search compatibility marker after the index was initialized.
   *
   * @throws IOException
   */
  public void initIndex() throws IOException {
    clearIndex();
    // The marker is written after clearing, because clearIndex deletes the whole folder, the
    // marker included.
    compatibility.writeCompatibilityMarker(indexingOptions);
  }

  /**
   * Search in this builder's index for the given term text. The text can contain several words or
   * phrases.
   *
   * @param text the text to search for; default boolean operator is {@link SearchOptions.DefaultJoinOperator#AND}, be
   * sure to escape any special characters, or the query will
   * not work (e.g. "scrie și citește", "data_nașterii").
   * @param searchScope search scope; it only makes sense when searching in an XML index, because it
   * determines whether the search is performed in the whole document, in a "topic" element or in
   * review comments of a dita map (see {@link RevisionMetadataCollector}).
   * @param exactSearch flag indicating whether the search should be exact or not (as described in
   * {@link SearchOptions#exactSearch}).
   * @throws IOException if something goes wrong while searching
   * @throws ParseException if something goes wrong while parsing the query
   * @return The result model object.
   * @see #search(String, SearchOptions) for the behaviour of this method when searchScope is
   * XML_DOCUMENT or PLAIN_TEXT or when searchScope is {@link SearchOptions.SearchScope#IN_REVIEWS}
   */
  public SearchResult search(String text, SearchOptions.SearchScope searchScope, boolean exactSearch) throws
          ParseException, IOException {
    return search(text, new SearchOptions(searchScope, SearchOptions.DefaultJoinOperator.AND, exactSearch));
  }

  /**
   * Search the index contained by this {@link IndexerEngine engine} by building a query based on the supplied options.
   * <p>
   *
   * @param text the text to search for; be sure to escape any special characters like operators
   * (e.g. "scrie și citește", "data_nașterii").
   * @param searchOptions the search options (the default
   * {@link ro.dalvetec.textsearch.SearchOptions.DefaultJoinOperator default boolean operator} is {@link SearchOptions.DefaultJoinOperator#AND})
   * @throws java.io.IOException
   * @throws org.apache.lucene.queryparser.classic.ParseException
   * @return The result object.
   */
  public SearchResult search(String text, SearchOptions searchOptions) throws ParseException, IOException {
    SearchResult result = null;
    rwl.readLock().lock(); try {
      try {
        SearchQueryBuilder qb = new SearchQueryBuilder(searchingAnalyzer, text, searchOptions, true);
        result = search(qb.getQuery(), qb.getTermMatchingPattern(), searchOptions);
      } catch (BooleanQuery.TooManyClauses ex) {
        // Rewrite in a lower overhead fashion...
        SearchQueryBuilder qb = new SearchQueryBuilder(searchingAnalyzer, text, searchOptions, false);
        result = search(qb.getQuery(), qb.getTermMatchingPattern(), searchOptions);
      }
    } finally {
      rwl.readLock().unlock();
    }
    // This runs after the read lock is released because the cleanup takes the write lock, and a
    // ReentrantReadWriteLock cannot upgrade a held read lock; calling it inside the try would
    // deadlock.
    cleanupStaleDocuments(result);
    return result;
  }

  /**
   * Delete stale documents, i.e. documents that are referenced from the index, but do not exist at
   * the given location any longer. This needs to be called from outside the above methods, so that
   * it-s executed under the index writer lock and under no other read lock (so that it can use the
   * write lock).
   * @param result the results of a search
   * @throws IOException
   */
  private void cleanupStaleDocuments(SearchResult result) throws IOException {
    if (!result.getNonExistingURIs().isEmpty()) {
      rwl.writeLock().lock(); try {
        try (IndexWriter writer = createIndexWriter()) {
          Set<String> toDelete = result.getNonExistingURIs();
          for (String uri : toDelete) {
            // Existence is checked again because another thread may have recreated the file
            // between the search and taking the write lock.
            if (!exists(uri)) {
              writer.deleteDocuments(new Term[]{new Term("__uri__", uri)});
            }
          }
          // reset MRU order
          closeSearcher();
        }

      } finally {
        rwl.writeLock().unlock();
      }
    }
  }

  /**
   * Returns the documents for the given URI.
   *
   * @param uri Look for this resource's uri. Must be in a URI form. It may have additional
   * information like user and password that will be ignored.
   * @return Document for the resource or null if resource was not found.
   * @throws IOException
   * @throws java.net.URISyntaxException
   */
  public Document getDocumentForURI(URI uri) throws IOException, URISyntaxException {
    if (uri.getUserInfo() != null) {
      uri = TextSearchURIUtil.removeUserAndPassword(uri);
    }
    rwl.readLock().lock(); try {
      return getDocumentForURI(uri.toString());
    } finally {
      rwl.readLock().unlock();
    }
  }

  /**
   * Returns the documents for the given URI.
   *
   * @param uriStr Look for this resource's uri string.
   * @return Document for the resource or null if resource was not found.
   * @throws IOException
   */
  private Document getDocumentForURI(String uriStr) throws IOException {
    Document document = null;
    IndexSearcher  indexerSearcher = getSearcher();
    if (indexerSearcher != null) {
      BooleanQuery.Builder bq = new BooleanQuery.Builder();
      bq.add(new TermQuery(new Term("__uri__", uriStr)),
              BooleanClause.Occur.MUST);
      bq.add(new TermQuery(new Term("__review_type__", "<NULL>")),
              BooleanClause.Occur.MUST);
      TopScoreDocCollector docsCollector = TopScoreDocCollector.create(1, 0);
      indexerSearcher.search(bq.build(), docsCollector);
      ScoreDoc[] hits = docsCollector.topDocs().scoreDocs;
      if (hits.length > 0) {
        document = indexerSearcher.doc(hits[0].doc);
      }
      if(document != null && logger.isDebugEnabled()) {
        logger.debug("For \n\t" + TextSearchURIUtil.maskPasswords(uriStr) + "\n got:");
        logger.debug("URI " + TextSearchURIUtil.maskPasswords(String.valueOf(document.get("__uri__"))));
        logger.debug("REVIEWTYPE " + document.get("__review_type__"));
      }
    }
    return document;
  }

  /**
   * Test if this index has data (if there is an index at all).
   *
   * @return <code>true</code> if the index has data (documents), <code>false</code>
   *         otherwise.
   */
  public boolean hasData() {
    try {
      // A closed directory counts as having no data rather than raising an error.
      return DirectoryReader.indexExists(indexDir);
    } catch (IOException | AlreadyClosedException e) {
      return false;
    }
  }

  /**
   * Returns the total number of documents in the index.
   *
   * @return the total number of documents in the index.
   * @throws IOException
   */
  public int getIndexDocumentsCount() throws IOException {
    int count = 0;
    rwl.readLock().lock(); try {
      IndexSearcher  searcher = getSearcher();
      if(searcher != null){
        count = searcher.getIndexReader().numDocs();
      }
    } finally {
      rwl.readLock().unlock();
    }
    if(logger.isDebugEnabled()) {
      logger.debug("The total number of documents in the index " + TextSearchURIUtil.maskPasswords(String.valueOf(indexDirFile))  + " is " + count);
    }
    return count;
  }

  /**
   * Closes the index writers, the searcher and the index directory.
   */
  public void close() throws  IOException {
    try {
      // The counter is raised before taking the write lock so that a running index(Iterator) loop,
      // which holds the write lock and polls closeRequest(), stops early and releases it; without
      // this ordering close() could wait for a whole batch to finish.
      closingFlag.incrementAndGet();
      rwl.writeLock().lock();
      close(true);
    } finally {
      closingFlag.decrementAndGet();
      rwl.writeLock().unlock();
    }
  }
  private AtomicLong closingFlag = new AtomicLong(0);

  private void close(boolean waitForMerges) throws IOException {
    // The inner close raises the counter again, so it stays above zero for its whole duration even
    // when reached from setIndexingOptions, which does not go through the public close().
    closingFlag.incrementAndGet();
    try {
      closeIndexWriters(waitForMerges);
      closeSearcher();
      // Avoid using this index after calling this method
      // (but make getIndexModificationTime work over the
      // closed index).
      if(logger.isDebugEnabled()) {
        logger.debug("Closing index directory " + TextSearchURIUtil.maskPasswords(String.valueOf(this.indexDir)));
      }
      if(this.indexDir != null) {
        this.indexDir.close();
      }
      if(logger.isDebugEnabled()) {
        logger.debug("Closed index directory.");
      }
    } finally {
      closingFlag.decrementAndGet();
    }
  }

  private void closeIndexWriters(boolean waitForMerges) throws
          IOException {
    // Writers already reclaimed are skipped; the waitForMerges flag is not used by the close call
    // here.
    for (WeakReference<IndexWriter> wr : indexWriterList) {
      IndexWriter indexWriter = wr.get();
      if(indexWriter != null){
        indexWriter.close();
      }
    }
    indexWriterList.clear();
  }

  /**
   * Close the existing searcher.
   *
   * @throws IOException
   */
  protected void closeSearcher() throws IOException {
    if (searcher != null) {
      if(logger.isDebugEnabled()) {
        logger.debug("Closing searcher for " + TextSearchURIUtil.maskPasswords(String.valueOf(indexDirFile)));
      }
      searcher.getIndexReader().close();
      searcher = null;
    }
  }

  /**
   * Return the last modified time modification for this index.
   *
   * @return Last modification time in milliseconds or -1 if we cannot figure out the time.
   */
  public long getIndexModificationTime() {
    rwl.readLock().lock(); try {
      // -1 is returned when the folder is missing or contains only the marker.
      long itime = -1;
      File[] files = indexDirFile.listFiles();
      if (files != null) {
        for (File file : files) {
          // The compatibility marker file is ignored, so writing the marker alone does not count
          // as an index modification.
          if (!file.getName().equals(compatibility.getCompatibilityFileName())) {
            long lastModified = file.lastModified();
            if (lastModified > itime) {
              itime = lastModified;
            }
          }
        }
      }
      if(logger.isDebugEnabled()) {
        logger.debug("Last modification time for index " + TextSearchURIUtil.maskPasswords(String.valueOf(indexDirFile)) + " is " + itime);
      }
      return itime;
    } finally {
      rwl.readLock().unlock();
    }
  }

  /**
   * Remove the given resources from the index.
   *
   * @param iterator Resources iterator to remove from index.
   * @throws java.io.IOException If can't remove due to some IO problem.
   */
  public void remove(Iterator<URL> iterator) throws IOException {
    try {
      rwl.writeLock().lock();
      IndexWriter writer = createIndexWriter();
      try {
        while (iterator.hasNext()) {
          URL url = iterator.next();
          try {
            String uriStr = TextSearchURIUtil.removeUserAndPassword(url.toURI()).toString();
            // A trailing slash marks a folder prefix and deletes everything under it. Without the
            // slash, the exact URI and the URI followed by "/" are deleted, so a sibling like "a/bc"
            // survives when "a/b" is removed.
            if (uriStr.endsWith("/")) {
              // Delete everything under this
              Query q = new WildcardQuery(new Term("__uri__", uriStr + "*"));
              writer.deleteDocuments(q);
            } else {
              BooleanQuery.Builder bq = new BooleanQuery.Builder();
              // Remove files with the same URI as well as folders with the given URI as path.
              bq.add(new TermQuery(new Term("__uri__", uriStr)),
                      BooleanClause.Occur.SHOULD);
              // Remove files under this directory.
              bq.add(new WildcardQuery(new Term("__uri__", uriStr + "/*")),
                      BooleanClause.Occur.SHOULD);
              // Make sure one will match :)
              bq.setMinimumNumberShouldMatch(1);
              writer.deleteDocuments(bq.build());
            }
          } catch (java.net.URISyntaxException ex) {
            logger.warn("Could not remove a resource from index: " + url.getPath() + " because: " + ex, ex);
          }
        }
      } finally {
        closeIndexWriter(writer);
        closeSearcher();
      }
    } finally {
      rwl.writeLock().unlock();
    }
  }

  /**
   * Get the set of review authors available in the index.
   *
   * @return array containing review author names; empty if this index does not contain
   * {@link IndexingOptions#isDoingMetadataCollection() metadata information}
   */
  public String[] getAllReviewAuthorNames() throws IOException {
    rwl.readLock().lock(); try {
      ArrayList<String> names = new ArrayList<>();
      IndexSearcher  searcher = getSearcher();
      if (searcher != null) {
        LuceneDictionary dict = new LuceneDictionary(searcher.getIndexReader(), "__review_author__");
        BytesRefIterator wordsIterator = dict.getEntryIterator();
        for (BytesRef word = wordsIterator.next(); word != null; word = wordsIterator.next()) {
          names.add(word.utf8ToString());
        }
        Collections.sort(names);
      }
      return names.toArray(new String[0]);
    } finally {
      rwl.readLock().unlock();
    }
  }

  /**
   * Obtain the supported languages
   * @return An array with the languages that are supported for this built of the plugin.
   */
  public static String[] getSupportedLanguages(){
    return langToAnalyzer.getSupportedLanguages();
  }

  /**
   * Obtain the default stop word for a language.
   * @param lang The language to obtain the stop words for.
   * @return The default stop words for the received language.
   */
  public static String[] getStopWordsForLanguage(String lang){
    String[] stopWords = null;
    Analyzer analyzer = null;
    if(lang == null){
      analyzer = langToAnalyzer.buildAnalyzer("en", null);
    } else {
      analyzer = langToAnalyzer.buildAnalyzer(lang, null);
    }
    CharArraySet defaultWords = null;
    if(analyzer instanceof StopwordAnalyzerBase) {
      defaultWords = ((StopwordAnalyzerBase )analyzer).getStopwordSet();
    } else if("nl".equals(lang)){
      // The default stop words are obtained through the analyzer's static getDefaultStopSet method
      try{
        // Dutch stop words come from a static getDefaultStopSet reached by reflection; any failure
        // is logged and the method returns null.
        defaultWords = (CharArraySet )analyzer.getClass().getMethod("getDefaultStopSet").invoke(null);
      } catch (Throwable e) {
        logger.error("Cannot get default stop words for Dutch ", e);
      }
    }


    // The result is sorted alphabetically; null, not an empty array, is returned when a language
    // has no stop words.
    if(defaultWords != null && !defaultWords.isEmpty()){
      // Order them
      SortedSet<String> set = new TreeSet<>();
      for (Object item : defaultWords)
      {
        if (item instanceof char[])
        {
          set.add(new String((char[])item));
        }
        else
        {
          // Just add
          set.add(String.valueOf(item));
        }
      }
      stopWords = set.toArray(new String[0]);
    }
    return stopWords;
  }

  /**
   * Get the set of URIs that have been reviewed and are in the index.
   * @return The set of URI strings that have been reviewed and are in the index.
   */
  public Set<String> getIndexedURIsWithReviews() throws IOException {
    rwl.readLock().lock(); try {
      BooleanQuery.Builder bq = new BooleanQuery.Builder();
      bq.add(new TermQuery(new Term("__reviewed_topic__", "true")),
              BooleanClause.Occur.MUST);
      HashSet<String> uris = new HashSet<>();
      IndexSearcher  indexSearcher = getSearcher();
      if (indexSearcher != null) {
        TopDocs hits = indexSearcher.search(bq.build(), Integer.MAX_VALUE);
        for (int i = 0; i < hits.totalHits.value; i++) {
          int docID = hits.scoreDocs[i].doc;
          Document doc = indexSearcher.doc(docID);
          uris.add(doc.getField("__uri__").stringValue());
        }
      }
      return uris;
    } finally {
      rwl.readLock().unlock();
    }
  }

  /**
   * Get the list of review documents associated with the given URI (only if the
   * {@link IndexingOptions#isCollectingHistoryMetadata()}  option was activated.
   *
   * @param uriStr URI to search.
   * @return A list of review information documents.
   * @throws java.io.IOException If there is a problem to get the info.
   */
  public List<Document> getReviewDocuments(String uriStr) throws IOException {
    rwl.readLock().lock(); try {
      List<Document> docs = new LinkedList<>();
      IndexSearcher  indexSearcher = getSearcher();
      if (indexSearcher != null) {
        BooleanQuery.Builder bq = new BooleanQuery.Builder();
        bq.add(new TermQuery(new Term("__uri__", uriStr)), BooleanClause.Occur.MUST);
        // The wildcard requires that a review type is present, and the MUST_NOT drops the
        // main-document marker, leaving only review entries.
        bq.add(new WildcardQuery(new Term("__review_type__", "*")), BooleanClause.Occur.MUST);
        bq.add(new TermQuery(new Term("__review_type__", "<NULL>")),
                BooleanClause.Occur.MUST_NOT);
        TopDocs hits = indexSearcher.search(bq.build(), Integer.MAX_VALUE);
        if(hits.totalHits.value > 0){
          ScoreDoc[] scoreDocs = hits.scoreDocs;
          for (int i = 0; i < scoreDocs.length; i++) {
            int doc = scoreDocs[i].doc;
            Document document = indexSearcher.doc(doc);
            docs.add(document);
          }
        }
      }
      return docs;
    } finally {
      rwl.readLock().unlock();
    }
  }

  /**
   * Complete the input with indexed terms.
   *
   * @param prefix This is what needs to be completed.
   * @param completionOptions Completion options.
   * @return Ordered completions list by score.
   */
  public List<ScoredCompletion> getCompletions(String prefix, final CompletionOptions completionOptions) throws IOException {
    // Completion holds the read lock, so no writer closes the searcher during the call.
    rwl.readLock().lock(); try {
      IndexSearcher searcher = getSearcher();
      List<ScoredCompletion> result;
      if(searcher == null){
        result = Collections.emptyList();
      } else {
        CompletionEngine completionEngine = new CompletionEngine(searcher, searchingAnalyzer);
        result = completionEngine.getCompletions(prefix, completionOptions);
      }
      return result;
    } finally {
      rwl.readLock().unlock();
    }
  }

  /**
   * Get the content that was indexed indexed, For each indexed document it's URI and reconstructed
   * content.
   *
   * @return Indexed reconstructed text content. For each indexed URI associate the reconstructed
   * text content. Empty map if the indexer doesn't have a searcher.
   * @throws IOException Can't maintain a searcher.
   */
  public Map<String, String> getIndexedTextContent() throws IOException {
    rwl.readLock().lock();
    Map<String, String> map = new HashMap<>();
    try {
      StringBuilder sb = new StringBuilder();
      IndexSearcher  indexSearcher = getSearcher();
      if (indexSearcher != null) {
        ContentReconstructor reconstructor = new ContentReconstructor(indexSearcher);
        BooleanQuery.Builder bq = new BooleanQuery.Builder();
        bq.add(new BooleanClause(new MatchAllDocsQuery(), BooleanClause.Occur.MUST));
        // Get all documents
        TopDocs hits = indexSearcher.search(bq.build(), Integer.MAX_VALUE);
        if (hits.totalHits.value > 0) {
          for (ScoreDoc scoreDoc : hits.scoreDocs) {
            int doc = scoreDoc.doc;
            String[] tokens = reconstructor.reconstructDocument(doc);
            if (tokens != null) {
              for (String string : tokens) {
                sb.append(string);
                sb.append(' ');
              }
            }
            // The builder is reset after each document so every URI gets only its own tokens.
            // The main document comes first for its URI; the review and marker entries that
            // follow it do not replace its text.
            map.putIfAbsent(indexSearcher.doc(doc).get("__uri__"), sb.toString());
            sb.setLength(0);
          }
        }
      }
      return map;
    } finally {
       rwl.readLock().unlock();
    }
  }
}
