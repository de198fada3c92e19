package ro.dalvetec.textsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.junit.Test;

import ro.dalvetec.textsearch.SearchOptions.DefaultJoinOperator;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * Languages, stop words and the analyzers.
 */
public class LanguageTest extends EngineTestBase {

  private static List<String> tokens(Analyzer analyzer, String text) throws Exception {
    List<String> tokens = new ArrayList<>();
    try (TokenStream ts = analyzer.tokenStream("__text__", new StringReader(text))) {
      CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
      ts.reset();
      while (ts.incrementToken()) {
        tokens.add(term.toString());
      }
      ts.end();
    }
    return tokens;
  }

  @Test
  public void keepsHyphenatedCompoundsWholeAndIndexesTheirParts() throws Exception {
    assertEquals(Arrays.asList("send", "e-mail", "e", "mail", "now"),
        tokens(IndexerEngine.createAnalyzer(null, null, true), "Send the E-mail, now!"));
    assertEquals("an unknown language falls back", Arrays.asList("client-server", "way"),
        tokens(IndexerEngine.createAnalyzer("xx", null, false), "Client-Server way."));

    write("a.txt", "Send the e-mail to the client-server Router.");
    engine = new IndexerEngine(indexDir);
    engine.index(docs);
    assertEquals(set("a.txt"), find("e-mail", true, DefaultJoinOperator.AND));
    assertEquals(set("a.txt"), find("mail", true, DefaultJoinOperator.AND));
    assertEquals(set("a.txt"), find("server", true, DefaultJoinOperator.AND));
    assertEquals("a phrase goes on after a compound", set("a.txt"), find("\"e-mail to\"", true, DefaultJoinOperator.AND));
    assertEquals(set("a.txt"), find("\"mail to\"", true, DefaultJoinOperator.AND));
    assertEquals(set("a.txt"), find("Rout"));
    assertEquals("the stop word alone finds nothing", set(), find("the", true, DefaultJoinOperator.AND));
  }

  @Test
  public void usesTheCallersStopWords() throws Exception {
    write("a.txt", "the cat sat");
    engine = new IndexerEngine(indexDir, new XMLOptionsForTests(), options(null, null, null, true, -1, Arrays.asList("Cat")));
    engine.index(docs);
    assertEquals(set("a.txt"), find("the", true, DefaultJoinOperator.AND));
    assertEquals(set(), find("cat", true, DefaultJoinOperator.AND));
    assertEquals(set("a.txt"), find("cat sat"));
  }

  @Test
  public void indexesJapaneseAndGermanText() throws Exception {
    assertTrue(Arrays.asList(IndexerEngine.getSupportedLanguages()).containsAll(Arrays.asList("de", "en", "ja", "sv", "zh")));
    assertTrue(Arrays.asList(IndexerEngine.getStopWordsForLanguage("ja")).contains("これ"));
    assertTrue(Arrays.asList(IndexerEngine.getStopWordsForLanguage(null)).contains("the"));
    assertTrue(Arrays.asList(IndexerEngine.getStopWordsForLanguage("nl")).contains("het"));

    write("ja.txt", "私は東京に住んでいます。");
    engine = new IndexerEngine(indexDir, new XMLOptionsForTests(), options("ja", null, null, true, -1, null));
    engine.index(docs);
    assertEquals(set("ja.txt"), find("東京", true, DefaultJoinOperator.AND));

    write("de.txt", "Die Häuser sind alt.");
    engine.setIndexingOptions(options("de", null, null, true, -1, null));
    engine.index(docs);
    assertEquals(set("de.txt"), find("Haus", true, DefaultJoinOperator.AND));
  }
}
