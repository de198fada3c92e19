package ro.dalvetec.textsearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.document.Document;
import org.junit.Before;
import org.junit.Test;

import ro.dalvetec.textsearch.SearchOptions.DefaultJoinOperator;
import ro.dalvetec.textsearch.SearchOptions.ReviewReturnStructureMode;
import ro.dalvetec.textsearch.SearchOptions.ReviewType;
import ro.dalvetec.textsearch.SearchOptions.SearchScope;

/**
 * Searching the review processing instructions, and the listings.
 */
public class ReviewSearchTest extends EngineTestBase {

  private File topic;

  @Before
  public void indexReviewedTopic() throws Exception {
    topic = write("reviewed.dita", ("<topic id='t'><title>Reviewed</title><body><p>"
        + "<?oxy_comment_start author='Ann' timestamp='20240101T100000+0000' comment='check grammar'?>Some text"
        + "<?oxy_comment_end?> <?oxy_insert_start author='bob' timestamp='20250101T100000+0000'?>added words"
        + "<?oxy_insert_end?> <?oxy_delete author='bob' timestamp='20250101T100000+0000' content='old &amp; gone'?>"
        + "<?oxy_custom_start type='oxy_content_highlight' color='255,255,0' author='ann'?>marked part<?oxy_custom_end?>"
        + "</p></body></topic>").replace('\'', '"'));
    write("plain.dita", "<topic id='p'><title>Plain</title><body><p>grammar text</p></body></topic>");
    engine = new IndexerEngine(indexDir);
    engine.index(docs);
  }

  private List<String> reviews(String text, ReviewType type, String author, long since, ReviewReturnStructureMode mode)
      throws Exception {
    SearchOptions options = new SearchOptions(SearchScope.IN_REVIEWS, DefaultJoinOperator.AND, false,
        type, author, since, mode);
    List<String> types = new ArrayList<>();
    for (Document doc : engine.search(text, options).getDocs()) {
      types.add(doc.get("__review_type__"));
    }
    return types;
  }

  @Test
  public void findsReviewsByTextTypeAuthorAndTime() throws Exception {
    ReviewReturnStructureMode only = ReviewReturnStructureMode.REVIEWS_ONLY;
    assertEquals(Collections.singletonList("comment"), reviews("grammar", null, null, -1, only));
    assertEquals(Collections.singletonList("delete"), reviews("gone", null, null, -1, only));
    assertEquals(Collections.singletonList("insert"), reviews("", ReviewType.INSERT, null, -1, only));
    assertEquals(2, reviews("", ReviewType.INSERT_OR_DELETE, null, -1, only).size());
    assertEquals(Collections.singletonList("highlight"), reviews("marked", ReviewType.HIGHLIGHT, null, -1, only));
    assertEquals(Collections.singletonList("comment"), reviews("", ReviewType.COMMENT, null, -1, only));
    assertEquals(2, reviews("", null, "ann", -1, only).size());
    long start2025 = 1735689600000L;
    assertEquals(2, reviews("", null, null, start2025, only).size());
  }

  @Test
  public void returnsReviewsMainResourcesOrBothInterleaved() throws Exception {
    assertEquals(Collections.singletonList("<NULL>"),
        reviews("", null, "bob", -1, ReviewReturnStructureMode.MAIN_RESOURCES_ONLY));
    List<String> interleaved = reviews("", null, "bob", -1, ReviewReturnStructureMode.INTERLEAVED);
    assertEquals(3, interleaved.size());
    assertEquals("<NULL>", interleaved.get(0));
  }

  @Test
  public void listsReviewsAuthorsRootsAndReviewedUris() throws Exception {
    String uri = topic.getCanonicalFile().toURI().toString();
    assertEquals(4, engine.getReviewDocuments(uri).size());
    assertArrayEquals(new String[] {"ann", "bob"}, engine.getAllReviewAuthorNames());
    assertEquals(Collections.singleton(uri), engine.getIndexedURIsWithReviews());
    assertArrayEquals(new String[] {"topic"}, engine.getAllRootNames());
    assertEquals("Reviewed", engine.getDocumentForURI(topic.getCanonicalFile().toURI()).get("__xml_title__"));
  }
}
