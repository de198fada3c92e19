/*
 * Indexes small text and DITA files through the engine set up by the base class, then checks the
 * completions of typed prefixes and the words the index holds for each URI. Each test writes its
 * files, opens the engine on the index folder and indexes the documents folder before any query.
 */
package ro.dalvetec.textsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.ScoredCompletion;

/**
 * Completions and the indexed text content.
 */
public class CompletionTest extends EngineTestBase {

  /**
   * Renders each completion as "text=score" so that whole ranked lists compare as strings; max
   * caps the length of the list.
   */
  private List<String> complete(String prefix, int max) throws Exception {
    List<String> completions = new ArrayList<>();
    for (ScoredCompletion completion : engine.getCompletions(prefix, new CompletionOptions(max))) {
      completions.add(completion.getCompletion() + "=" + completion.getScore());
    }
    return completions;
  }

  @Test
  public void completesTheLastWordBestScoreFirst() throws Exception {
    write("a.txt", "The Router, routers. (routers) route");
    write("b.txt", "Big routers rule");
    engine = new IndexerEngine(indexDir);
    engine.index(docs);

    // Punctuation is stripped, so "routers." and "(routers)" in a.txt plus "routers" in b.txt give
    // 3, while route and router tie at 1 and fall back to alphabetical order.
    assertEquals(java.util.Arrays.asList("routers=3", "route=1", "router=1"), complete("Rou", 10));
    assertEquals(java.util.Arrays.asList("routers=3", "route=1"), complete("rou", 2));
    assertEquals(java.util.Arrays.asList("big rule=1"), complete("Big  RU", 10));
    assertTrue(complete("  ", 10).isEmpty());
    assertTrue(complete("zzz", 10).isEmpty());
  }

  @Test
  public void rebuildsTheIndexedTextOfEachUri() throws Exception {
    File txt = write("a.txt", "Hello big World.");
    File topic = write("t.dita", "<topic id='t'><title>Topic title</title><body><p>"
        + "<?oxy_comment_start author=\"ann\" comment=\"note\"?>Reviewed words<?oxy_comment_end?></p></body></topic>");
    engine = new IndexerEngine(indexDir);
    engine.index(docs);

    Map<String, String> content = engine.getIndexedTextContent();
    assertEquals(2, content.size());
    assertEquals("hello big world", content.get(txt.getCanonicalFile().toURI().toString()).trim());
    assertEquals("topic title reviewed words", content.get(topic.getCanonicalFile().toURI().toString()).trim());
  }
}
