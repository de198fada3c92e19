package ro.dalvetec.textsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ro.dalvetec.textsearch.IndexerEngine.IndexingResult;
import ro.dalvetec.textsearch.SearchOptions.DefaultJoinOperator;
import ro.dalvetec.textsearch.SearchOptions.SearchScope;
import ro.dalvetec.textsearch.props.SimpleResourceProperties;
import ro.dalvetec.textsearch.webhelp.WebHelpIndexerEngine;
import ro.dalvetec.textsearch.xml.XMLOptions;
import ro.dalvetec.textsearch.xml.XMLParserFactoryForTests;

/**
 * Indexing lists of local and http: URLs, reusable components, site maps.
 */
public class UrlIndexingTest extends EngineTestBase {

  /** Path to body of the pages that the server answers with. */
  private final Map<String, String> pages = new HashMap<>();

  private HttpServer server;

  @Before
  public void startServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String body = pages.get(exchange.getRequestURI().getPath());
      byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Last-Modified", "Wed, 01 Jan 2025 10:00:00 GMT");
      exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private URL http(String path) throws IOException {
    return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
  }

  @Test
  public void indexesLocalAndRemoteUrlsAndSkipsThemWhenUnchanged() throws Exception {
    pages.put("/remote.txt", "mango season");
    File local = write("local.txt", "mango tree");
    URL remote = new URL("http://ann:secret@127.0.0.1:" + server.getAddress().getPort() + "/remote.txt");
    List<URL> urls = Arrays.asList(local.toURI().toURL(), remote);
    engine = new IndexerEngine(indexDir);

    Map<IndexingResult, Integer> stats = engine.index(urls.iterator(), null, null);
    assertEquals(Integer.valueOf(2), stats.get(IndexingResult.UPDATED));
    assertEquals(Integer.valueOf(0), stats.get(IndexingResult.SKIPPED));
    assertEquals(set("local.txt", "remote.txt"), find("mango"));
    Document doc = engine.getDocumentForURI(remote.toURI());
    assertEquals("the user info is not kept", http("/remote.txt").toString(), doc.get("__uri__"));

    stats = engine.index(urls.iterator(), null, null);
    assertEquals(Integer.valueOf(0), stats.get(IndexingResult.UPDATED));
    assertEquals(Integer.valueOf(2), stats.get(IndexingResult.SKIPPED));

    assertTrue(new File(docs, "local.txt").setLastModified(System.currentTimeMillis() + 5000));
    stats = engine.index(urls.iterator(), null, null);
    assertEquals(Integer.valueOf(1), stats.get(IndexingResult.UPDATED));
  }

  @Test
  public void aUrlThatIsNotAUriIsReportedAndTheOthersAreIndexed() throws Exception {
    File local = write("local.txt", "mango");
    List<URL> warned = new ArrayList<>();
    ErrorHandler handler = new ErrorHandler() {
      @Override
      public void error(URL url, Exception t) {
        throw new AssertionError(t);
      }

      @Override
      public void warning(URL url, Exception t) {
        warned.add(url);
      }
    };
    URL bad = new URL("file:/no such/file.txt");
    engine = new IndexerEngine(indexDir);
    Map<IndexingResult, Integer> stats = engine.index(Arrays.asList(bad, local.toURI().toURL()).iterator(), null, handler);
    assertEquals(Collections.singletonList(bad), warned);
    assertEquals(Integer.valueOf(1), stats.get(IndexingResult.UPDATED));
  }

  @Test
  public void indexesAndSearchesTheReusableComponentsOfFlaggedTopics() throws Exception {
    File lib = write("lib/library.dita", "<!DOCTYPE topic PUBLIC '-//OASIS//DTD DITA Topic//EN' 'topic.dtd'>"
        + "<topic id='lib' class='- topic/topic '><title class='- topic/title '>Library</title>"
        + "<body class='- topic/body '><note id='warn' class='- topic/note '>Unplug the router first</note>"
        + "<p id='intro' class='- topic/p '>Router setup guide</p></body></topic>");
    File other = write("other.dita", "<topic id='o'><title>Other</title><body><p>router text</p></body></topic>");
    engine = new IndexerEngine(indexDir, new XMLOptions(new XMLParserFactoryForTests(), true, true),
        options(null, null, null, true, -1, null));
    engine.index(Arrays.asList(lib.toURI().toURL(), other.toURI().toURL()).iterator(),
        url -> new SimpleResourceProperties(url.getPath().contains("/lib/")), null);

    assertEquals(Collections.singleton(lib.toURI().toString()), engine.getIndexedReusableTopics());
    assertEquals("components stay out of content results", 2,
        engine.search("router", SearchScope.IN_CONTENT, false).getDocs().length);
    assertEquals(2, components("router", null, null).size());
    assertEquals(Collections.singletonList("- topic/note "), components("router", Collections.singletonList("note"), null));
    assertEquals(Collections.singletonList("- topic/p "), components("intro", null, "LIB/"));
    assertEquals(Collections.emptyList(), components("router", null, "other.dita"));

    Map<IndexingResult, Integer> stats = engine.index(Arrays.asList(lib.toURI().toURL(), other.toURI().toURL()).iterator(),
        url -> new SimpleResourceProperties(false), null);
    assertEquals("a changed reusable flag reindexes", Integer.valueOf(1), stats.get(IndexingResult.UPDATED));
    assertEquals(Integer.valueOf(1), stats.get(IndexingResult.SKIPPED));
    assertEquals(Collections.emptySet(), engine.getIndexedReusableTopics());
  }

  private List<String> components(String text, List<String> elementTypes, String urlFilter) throws Exception {
    SearchOptions options = new SearchOptions(SearchScope.IN_REUSABLE_COMPONENTS, DefaultJoinOperator.AND, false,
        200, null, null, -1, null, elementTypes, urlFilter);
    List<String> classes = new ArrayList<>();
    for (Document doc : engine.search(text, options).getDocs()) {
      classes.add(doc.get("__reusable_class__"));
    }
    return classes;
  }

  @Test
  public void indexesTheSiteMapLeavingOutIgnoredTagsAndClasses() throws Exception {
    pages.put("/a.html", "<html><head><title>Page A</title></head><body><div class='nav top'>navword</div>"
        + "<div class='navigation'>keptword</div><footer>footword</footer><p class='nav'>paraword</p></body></html>");
    pages.put("/b.html", "<html><body><p>secondword</p></body></html>");
    Map<URL, Long> siteMap = new LinkedHashMap<>();
    siteMap.put(http("/a.html"), 1000L);
    WebHelpIndexerEngine webHelp = new WebHelpIndexerEngine(indexDir, siteMap, Arrays.asList("div.nav", "footer"));
    engine = webHelp;

    Map<IndexingResult, Integer> stats = webHelp.index(null, null);
    assertEquals(Integer.valueOf(1), stats.get(IndexingResult.UPDATED));
    assertEquals(set("a.html"), find("keptword paraword"));
    assertEquals(set(), find("navword"));
    assertEquals(set(), find("footword"));
    assertEquals("Page A", webHelp.getDocumentForURI(new URI(http("/a.html").toString())).get("__xml_title__"));

    assertEquals(Integer.valueOf(1), webHelp.index(null, null).get(IndexingResult.SKIPPED));
    siteMap = new LinkedHashMap<>(siteMap);
    siteMap.put(http("/b.html"), 1000L);
    webHelp.setSiteMapResources(siteMap);
    stats = webHelp.index(null, null);
    assertEquals(Integer.valueOf(1), stats.get(IndexingResult.UPDATED));
    assertEquals(set("b.html"), find("secondword"));
  }
}
