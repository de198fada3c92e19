package ro.dalvetec.textsearch.completion;

import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.miscellaneous.LengthFilter;
import org.apache.lucene.analysis.pattern.PatternReplaceFilter;

/**
 * The analyzer of the completion terms: words are split at whitespace, lower-cased and lose the
 * punctuation at their ends ("Routers." gives "routers").
 */
public class CompletionWhitespaceAnalyzer extends Analyzer {

  /**
   * The punctuation at the start or at the end of a word.
   */
  private static final Pattern END_PUNCTUATION = Pattern.compile("^\\p{P}+|\\p{P}+$");

  @Override
  protected TokenStreamComponents createComponents(String fieldName) {
    Tokenizer tokenizer = new WhitespaceTokenizer();
    // Punctuation is removed only at the ends: "(routers)" and "routers." give "routers", while
    // "e-mail" keeps its hyphen.
    TokenStream stream = new PatternReplaceFilter(tokenizer, END_PUNCTUATION, "", true);
    // Words made only of punctuation are left out.
    stream = new LengthFilter(stream, 1, Integer.MAX_VALUE);
    // Lower-casing last, so the kept words are stored in lower case ("Routers." gives "routers").
    stream = new LowerCaseFilter(stream);
    return new TokenStreamComponents(tokenizer, stream);
  }

  @Override
  protected TokenStream normalize(String fieldName, TokenStream in) {
    // Prefix terms are only lower-cased, to meet the lower-case stored words.
    return new LowerCaseFilter(in);
  }
}
