package ro.dalvetec.textsearch.analyzer;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.ja.JapaneseTokenizer;

/**
 * The analyzer for Japanese content, loaded by name for the "ja" language. It is the Kuromoji
 * analyzer with the stop words given by the caller or its default ones.
 */
public class JapaneseAnalyzer extends org.apache.lucene.analysis.ja.JapaneseAnalyzer {

  /**
   * Constructor using the default stop words.
   */
  public JapaneseAnalyzer() {
    super();
  }

  /**
   * Constructor.
   *
   * @param stopWords The stop words.
   */
  public JapaneseAnalyzer(CharArraySet stopWords) {
    // Same as the no-argument constructor except the stop words: no user dictionary, the default
    // tokenizer mode and the default stop tags.
    super(null, JapaneseTokenizer.DEFAULT_MODE, stopWords, getDefaultStopTags());
  }
}
