package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.BytesRef;

/**
 * Rebuilds the words of a document from the term vector of its completion terms.
 */
public class ContentReconstructor {

  private final IndexSearcher searcher;

  /**
   * Constructor.
   *
   * @param searcher The searcher over the index.
   */
  public ContentReconstructor(IndexSearcher searcher) {
    this.searcher = searcher;
  }

  /**
   * Rebuild the indexed words of a document.
   *
   * @param docId The document id.
   * @return The words in their indexed order, or <code>null</code> when the document has no
   * completion terms vector.
   * @throws IOException If the index cannot be read.
   */
  public String[] reconstructDocument(int docId) throws IOException {
    // Needs a term vector stored with positions for this field, otherwise there is no vector or no
    // positions to read.
    Terms vector = searcher.getIndexReader().getTermVector(docId, "__completion_terms__");
    if (vector == null) {
      return null;
    }
    // Keyed by position, so the words come back in text order. Gaps left by dropped words close
    // up, and two terms at one position keep the later one in term order.
    Map<Integer, String> words = new TreeMap<>();
    TermsEnum termsEnum = vector.iterator();
    PostingsEnum postings = null;
    for (BytesRef term = termsEnum.next(); term != null; term = termsEnum.next()) {
      String word = term.utf8ToString();
      // The postings enum is reused from term to term.
      postings = termsEnum.postings(postings, PostingsEnum.POSITIONS);
      // A term vector covers a single document, so one nextDoc reaches it.
      postings.nextDoc();
      for (int i = 0; i < postings.freq(); i++) {
        words.put(postings.nextPosition(), word);
      }
    }
    // An empty array when the vector has no terms.
    return words.values().toArray(new String[0]);
  }
}
