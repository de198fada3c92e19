package ro.dalvetec.textsearch.analyzer;

import java.util.regex.Pattern;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.StopwordAnalyzerBase;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.FlattenGraphFilter;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.miscellaneous.WordDelimiterGraphFilter;
import org.apache.lucene.analysis.pattern.PatternTokenizer;

/**
 * Splits the text into words at whitespace and punctuation, but keeps the hyphenated compounds
 * (like "e-mail") as one word. Words are lower-cased and the stop words are removed. When
 * breaking compound words a compound is also given as its parts.
 */
public class HyphenAwareCompoundWordAnalyzer extends StopwordAnalyzerBase {

  /**
   * A word: letters, digits and underscores, with single hyphens between them.
   */
  private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}\\p{N}_]+(?:-[\\p{L}\\p{M}\\p{N}_]+)*");

  /**
   * The flags used for breaking a compound word: its parts are added after the whole word.
   */
  private static final int BREAK_FLAGS = WordDelimiterGraphFilter.GENERATE_WORD_PARTS
      | WordDelimiterGraphFilter.GENERATE_NUMBER_PARTS
      | WordDelimiterGraphFilter.PRESERVE_ORIGINAL;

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
    Tokenizer tokenizer = new PatternTokenizer(WORD, 0);
    TokenStream stream = tokenizer;
    if (breakCompoundWords) {
      stream = new WordDelimiterGraphFilter(stream, BREAK_FLAGS, null);
    }
    stream = new LowerCaseFilter(stream);
    stream = new StopFilter(stream, stopwords);
    if (breakCompoundWords) {
      stream = new FlattenGraphFilter(stream);
    }
    return new TokenStreamComponents(tokenizer, stream);
  }

  @Override
  protected TokenStream normalize(String fieldName, TokenStream in) {
    return new LowerCaseFilter(in);
  }
}
