package ro.dalvetec.textsearch;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.lucene.document.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A temporary documents folder and index folder, and the engine that a test opens on them.
 */
public abstract class EngineTestBase {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  protected File docs;

  protected File indexDir;

  protected IndexerEngine engine;

  @Before
  public void createFolders() throws IOException {
    docs = tmp.newFolder("docs");
    // Only named here; unlike the documents folder it is not created.
    indexDir = new File(tmp.getRoot(), "index");
  }

  @After
  public void closeEngine() throws IOException {
    // Null when a test fails before opening an engine.
    if (engine != null) {
      engine.close();
    }
  }

  /** Writes a UTF-8 file under the documents folder. */
  protected File write(String path, String content) throws IOException {
    File file = new File(docs, path);
    // Creates the folders of nested paths like "net/my notes.txt".
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /** Indexing options with content indexing on. */
  protected static IndexingOptions options(String lang, String ignorePatterns, HashMap<String, String> extToCT,
      boolean xmlAware, int xmlSizeLimit, List<String> stopWords) {
    // The encoding is always UTF-8, the encoding write uses.
    return new IndexingOptions(lang, true, true, ignorePatterns, extToCT, xmlAware, "UTF-8", xmlSizeLimit, false, stopWords);
  }

  /** The file names of the documents. */
  protected static Set<String> names(Document[] documents) {
    // A sorted set, so tests compare against set() without regard to order; equal names from two
    // folders count once.
    Set<String> names = new TreeSet<>();
    for (Document doc : documents) {
      names.add(doc.get("__file_name__"));
    }
    return names;
  }

  /** The file names found by a search in the given scope, not exact. */
  protected Set<String> find(String text, SearchOptions.SearchScope scope) throws Exception {
    return names(engine.search(text, scope, false).getDocs());
  }

  /** The file names found by a content search. */
  protected Set<String> find(String text, boolean exact, SearchOptions.DefaultJoinOperator join) throws Exception {
    return names(engine.search(text, new SearchOptions(SearchOptions.SearchScope.IN_CONTENT, join, exact)).getDocs());
  }

  /** The file names found by a content search, not exact, joined with AND. */
  protected Set<String> find(String text) throws Exception {
    // The defaults most tests use: prefix expansion and AND.
    return find(text, false, SearchOptions.DefaultJoinOperator.AND);
  }

  /** A sorted set of file names. */
  protected static Set<String> set(String... names) {
    return new TreeSet<>(Arrays.asList(names));
  }
}
