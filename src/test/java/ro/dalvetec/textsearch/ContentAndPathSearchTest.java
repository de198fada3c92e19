/*
 * Checks the engine's search over five indexed text files: content queries with AND or OR joins,
 * prefix expansion, phrases and wildcards, the query rewriting and its highlight pattern, searches
 * over file names and URIs, and removal from the index. The @Before method writes the same tree
 * for every test and indexes it into a fresh engine. In that tree, net and netbook are sibling
 * folders whose names share a prefix.
 */
package ro.dalvetec.textsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import ro.dalvetec.textsearch.SearchOptions.DefaultJoinOperator;
import ro.dalvetec.textsearch.SearchOptions.SearchScope;

/**
 * Searching in content and in paths, dropping missing files, removing.
 */
public class ContentAndPathSearchTest extends EngineTestBase {

  @Before
  public void indexFiles() throws Exception {
    write("fox.txt", "The quick brown fox jumps over the fence.");
    write("dog.txt", "A lazy brown dog sleeps.");
    write("net/Report-2024.txt", "Routers and switches.");
    write("net/my notes.txt", "Nothing much.");
    write("netbook/other.txt", "Another router here.");
    engine = new IndexerEngine(indexDir);
    engine.index(docs);
  }

  @Test
  public void searchesContentWithJoinsExpansionPhrasesAndWildcards() throws Exception {
    assertEquals(set("fox.txt"), find("brown fox"));
    assertEquals(set("fox.txt", "dog.txt"), find("fox dog", false, DefaultJoinOperator.OR));
    // Without exact mode the word is expanded to a prefix, so "Routers" in Report-2024.txt and
    // "router" in other.txt both match; the exact queries below keep only the whole word.
    assertEquals(set("Report-2024.txt", "other.txt"), find("Router"));
    assertEquals("exact search does not expand", set(), find("rout", true, DefaultJoinOperator.AND));
    assertEquals(set("other.txt"), find("ROUTER", true, DefaultJoinOperator.AND));
    assertEquals(set("fox.txt"), find("\"brown fox\""));
    assertEquals(set(), find("\"fox brown\""));
    assertEquals("the join reaches a phrase", set("fox.txt"), find("brown \"fox jumps\""));
    assertEquals(set("dog.txt"), find("sl?eps"));
    assertEquals("leading wildcard", set("fox.txt"), find("*umps"));
    // The stop word "the" is dropped from the query, so only "fox" is required and dog.txt is not
    // found.
    assertEquals("a stop word asks for nothing", set("fox.txt"), find("the fox", true, DefaultJoinOperator.AND));
    assertEquals(set("fox.txt", "dog.txt", "Report-2024.txt", "other.txt"), find("brown OR rout*"));
  }

  @Test
  public void rewritesTheQueryTextAndItsTermPattern() throws Exception {
    SearchOptions expanded = new SearchOptions(SearchScope.IN_CONTENT, DefaultJoinOperator.OR, false);
    SearchOptions exact = new SearchOptions(SearchScope.IN_CONTENT, DefaultJoinOperator.AND, true);
    org.apache.lucene.analysis.Analyzer analyzer = IndexerEngine.createAnalyzer(null, null, false);
    // Expansion adds a star to each word but the stop word, and a field prefix stays in front of
    // the expanded term.
    assertEquals("the OR fox* OR jum*", SearchQueryBuilder.rewrite("the fox jum", expanded, analyzer).trim());
    assertEquals("fox AND dog", SearchQueryBuilder.rewrite("fox dog", exact, analyzer).trim());
    assertEquals("title:fox*", SearchQueryBuilder.rewrite("title:fox", expanded, analyzer).trim());
    assertEquals("fox* AND NOT dog*", SearchQueryBuilder.rewrite("fox AND NOT dog", expanded, analyzer).trim());
    assertEquals("/(.*?)umps/", SearchQueryBuilder.rewrite("*umps", exact, analyzer).trim());

    // The pattern matches words that start with the query term, also after an underscore, but not
    // the term inside a longer word.
    String pattern = engine.search("the fox", SearchScope.IN_CONTENT, false).getTermMatchingPattern();
    assertTrue(Pattern.compile(pattern).matcher("two foxes").find());
    assertTrue(Pattern.compile(pattern).matcher("user_fox").find());
    assertFalse("stop words are not highlighted", Pattern.compile(pattern).matcher("the one").find());
    assertFalse(Pattern.compile(pattern).matcher("firefox").find());
  }

  @Test
  public void searchesPathsByNameOrUri() throws Exception {
    assertEquals(set("Report-2024.txt"), find("report", SearchScope.IN_PATHS));
    assertEquals(set("Report-2024.txt"), find("*2024", SearchScope.IN_PATHS));
    // File names are stored percent-escaped, yet a query with a space and a different case still
    // finds them.
    assertEquals("percent-escaped name", set("my%20notes.txt"), find("My Notes", SearchScope.IN_PATHS));
    // The slash makes the query run over the whole URI, so netbook/other.txt, whose path holds
    // "/netbook/", is left out.
    assertEquals("a slash searches the whole URI", set("Report-2024.txt", "my%20notes.txt"),
        find("*/net/", SearchScope.IN_PATHS));
  }

  @Test
  public void aSearchDropsAndDeletesFilesThatNoLongerExist() throws Exception {
    File dog = new File(docs, "dog.txt");
    assertTrue(dog.delete());
    // The search notices that dog.txt is gone and leaves it out of the hits and the total. It also
    // deletes the file from the index, so four of the five documents remain.
    SearchResult result = engine.search("brown", SearchScope.IN_CONTENT, false);
    assertEquals(set("fox.txt"), names(result.getDocs()));
    assertEquals(1, result.getTotalHits());
    assertNull(engine.getDocumentForURI(dog.getCanonicalFile().toURI()));
    assertEquals(4, engine.getIndexDocumentsCount());
  }

  @Test
  public void removesFilesAndFoldersButNotSiblingsWithTheSamePrefix() throws Exception {
    try {
      engine.remove(Arrays.asList((java.net.URL) null).iterator());
      fail();
    } catch (NullPointerException expected) {
      // a failed removal releases the index writer for the next one
    }
    String net = new File(docs, "net").getCanonicalFile().toURI().toString();
    // The folder URL loses its trailing slash, yet only the files under net are removed and
    // netbook/other.txt still matches.
    engine.remove(Arrays.asList(new java.net.URL(net.substring(0, net.length() - 1))).iterator());
    assertEquals(set("other.txt"), find("router"));
    engine.remove(Arrays.asList(new File(docs, "netbook").getCanonicalFile().toURI().toURL(),
        new File(docs, "fox.txt").getCanonicalFile().toURI().toURL()).iterator());
    assertEquals(set(), find("router"));
    assertEquals(set("dog.txt"), find("brown"));
  }
}
