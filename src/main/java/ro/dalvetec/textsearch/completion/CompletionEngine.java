package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Completes what a user has typed with the terms of the completion field.
 */
public class CompletionEngine {

  /**
   * The field holding the completion terms.
   */
  private static final String COMPLETION_FIELD = "__completion_terms__";

  private static final Logger logger = LoggerFactory.getLogger(CompletionEngine.class.getName());

  private final IndexSearcher searcher;

  private final Analyzer analyzer;

  /**
   * Constructor.
   *
   * @param searcher The searcher over the index.
   * @param analyzer The analyzer that splits the typed text into words.
   */
  public CompletionEngine(IndexSearcher searcher, Analyzer analyzer) {
    this.searcher = searcher;
    this.analyzer = analyzer;
  }

  /**
   * Complete the last word of the prefix with the indexed terms that start with it.
   *
   * @param prefix What the user has typed.
   * @param options The completion options.
   * @return The completions, the earlier words followed by a completing term, best score first.
   * @throws IOException If the index cannot be read.
   */
  public List<ScoredCompletion> getCompletions(String prefix, CompletionOptions options) throws IOException {
    List<String> words = new ArrayList<>();
    // The typed text is split by the analyzer given to the constructor, so the earlier words come
    // back in their analyzed form.
    try (TokenStream ts = analyzer.tokenStream(COMPLETION_FIELD, prefix)) {
      CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
      // The TokenStream contract needs reset before the first incrementToken and end before close;
      // the stream throws otherwise.
      ts.reset();
      while (ts.incrementToken()) {
        words.add(term.toString());
      }
      ts.end();
    }
    // Text that gives no words, only spaces or punctuation, completes to nothing and the index is
    // not read.
    if (words.isEmpty()) {
      return Collections.emptyList();
    }
    // Only the last word is completed. The earlier words are joined with single spaces, so "Big
    // RU" gives the prefix "big " and the term "ru".
    String last = words.remove(words.size() - 1);
    StringBuilder before = new StringBuilder();
    for (String word : words) {
      before.append(word).append(' ');
    }

    List<ScoredCompletion> completions = new ArrayList<>();
    // Null when no document has the completion field.
    Terms terms = MultiTerms.getTerms(searcher.getIndexReader(), COMPLETION_FIELD);
    if (terms != null) {
      TermsEnum termsEnum = terms.iterator();
      BytesRef lastBytes = new BytesRef(last);
      // seekCeil stops on the first term not smaller than the word; END means every term sorts
      // before it.
      if (termsEnum.seekCeil(lastBytes) != TermsEnum.SeekStatus.END) {
        // Terms are in byte order, so all terms starting with the word follow one another and the
        // first that does not ends the loop.
        for (BytesRef t = termsEnum.term(); t != null && StringHelper.startsWith(t, lastBytes); t = termsEnum.next()) {
          // The score is the number of occurrences of the term over all documents, not the number
          // of documents.
          completions.add(new ScoredCompletion(before + t.utf8ToString(), termsEnum.totalTermFreq()));
        }
      }
    }
    // Best score first, then in alphabetical order.
    Collections.sort(completions, (a, b) -> a.getScore() != b.getScore()
        ? Long.compare(b.getScore(), a.getScore()) : a.getCompletion().compareTo(b.getCompletion()));
    // The limit is applied after sorting, so the best scores are kept. A negative limit makes
    // subList throw.
    if (completions.size() > options.getMaxCompletions()) {
      // A copy, so the caller does not get a view that keeps the whole list.
      completions = new ArrayList<>(completions.subList(0, options.getMaxCompletions()));
    }
    // The guard skips building the message, with every completion's toString, when debug is off.
    if (logger.isDebugEnabled()) {
      logger.debug("Completions for " + prefix + ": " + completions);
    }
    return completions;
  }
}
