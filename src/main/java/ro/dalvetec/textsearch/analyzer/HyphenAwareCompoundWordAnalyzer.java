package ro.dalvetec.textsearch.analyzer;

import java.util.regex.Pattern;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.StopwordAnalyzerBase;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.pattern.PatternCaptureGroupTokenFilter;
import org.apache.lucene.analysis.pattern.PatternTokenizer;

/**
 * Splits the text into words at whitespace and punctuation, but keeps the hyphenated compounds
 * (like "e-mail") as one word. Words are lower-cased and the stop words are removed. When
 * breaking compound words a compound is also given as its parts, at the same position.
 */
public class HyphenAwareCompoundWordAnalyzer extends StopwordAnalyzerBase {

  /**
   * A word: letters, digits and underscores, with single hyphens between them.
   */
  private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}\\p{N}_]+(?:-[\\p{L}\\p{M}\\p{N}_]+)*");

  /**
   * A part of a compound word.
   */
  private static final Pattern PART = Pattern.compile("([^-]+)");

  /**
   * <code>true</code> to give the parts of the compound words too.
   */
  private final boolean breakCompoundWords;

  /**
   * Constructor using the English stop words.
   *
   * @param breakCompoundWords <code>true</code> to give the parts of the compound words too.
   */
  public HyphenAwareCompoundWordAnalyzer(boolean breakCompoundWords) {
    // The Lucene English stop word set, so words like "the" and "a" are neither indexed nor
    // searched.
    this(breakCompoundWords, EnglishAnalyzer.ENGLISH_STOP_WORDS_SET);
  }

  /**
   * Constructor.
   *
   * @param breakCompoundWords <code>true</code> to give the parts of the compound words too.
   * @param stopWords The stop words.
   */
  public HyphenAwareCompoundWordAnalyzer(boolean breakCompoundWords, CharArraySet stopWords) {
    super(stopWords);
    this.breakCompoundWords = breakCompoundWords;
  }

  @Override
  protected TokenStreamComponents createComponents(String fieldName) {
    // Group 0 makes each whole match a token. What lies between matches is dropped, so "e-mail,
    // now" gives "e-mail" and "now", and "a--b" gives "a" and "b".
    Tokenizer tokenizer = new PatternTokenizer(WORD, 0);
    TokenStream stream = tokenizer;
    // With preserveOriginal true the compound is kept beside its parts: "e-mail" also gives "e"
    // and "mail".
    if (breakCompoundWords) {
      // The parts stand at the position of the whole word, so phrases match either form.
      stream = new PatternCaptureGroupTokenFilter(stream, true, PART);
    }
    // Lower-casing runs after the split and before the stop filter, so the parts are lower-cased
    // and "The" meets the stop word set as "the".
    stream = new LowerCaseFilter(stream);
    // Stop words are removed after the split, so a stop word part ("the" in "by-the-way") is
    // dropped while the compound stays.
    stream = new StopFilter(stream, stopwords);
    return new TokenStreamComponents(tokenizer, stream);
  }

  @Override
  protected TokenStream normalize(String fieldName, TokenStream in) {
    // Wildcard and prefix terms are only lower-cased, never split or stop-filtered, so "Rout*"
    // still meets the lower-case index terms.
    return new LowerCaseFilter(in);
  }
}
