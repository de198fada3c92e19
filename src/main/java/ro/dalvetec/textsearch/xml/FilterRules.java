package ro.dalvetec.textsearch.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Class responsible with the elements & class validation.
 *
 */
public class FilterRules {

  /**
   * Elements and classes to be ignored.
   */
  private List<String> tagsAndClassesToIgnore;
  

  /**
   * Constructor.
   * 
   * @param tagsAndClassesToIgnore Filter configuration.
   */
  public FilterRules(List<String> tagsAndClassesToIgnore) {
    this.tagsAndClassesToIgnore = tagsAndClassesToIgnore;
  }


  /**
   * Checks if the element should be ignored.
   * 
   * @param tagName Tag name.
   * @param classAttrValue Class attribute if any.
   * @return <code>true</code> If is ignorable element.
   */
  public boolean shouldIgnore(String tagName, String classAttrValue) {
    boolean shouldBeIgnored = false;
    List<String> classTokens = null;
    if (classAttrValue != null) {
      classTokens = tokenizeStringValue(classAttrValue);
    }

    for (String element : tagsAndClassesToIgnore) {
      // A rule of the form "tag.class" matches a tag carrying that class token; a rule without a
      // dot matches the tag name alone. Only the first dot splits, so "p.a.b" needs the class
      // token "a.b".
      int indexOf = element.indexOf(".");
      if (indexOf != -1) {
        String ignoreTagName = element.substring(0, indexOf);
        String ignoreClassAttrValue = element.substring(indexOf + 1);

        // Class rules never match elements without a class attribute or with a blank one.
        if (classTokens != null && !classTokens.isEmpty() && tagName
            .equals(ignoreTagName)
            && classTokens.contains(ignoreClassAttrValue)) {
          shouldBeIgnored = true;
        }
      } else if (tagName.equals(element)) {
        shouldBeIgnored = true;
      }
      if (shouldBeIgnored) {
        break;
      }
    }
    return shouldBeIgnored;
  }

  /**
   * Tokenize space separated string tokens.
   * 
   * @param value The value.
   * @return The list of tokens.
   */
  private List<String> tokenizeStringValue(String value) {
    List<String> tokens = new ArrayList<String>();
    // Splits on the default StringTokenizer delimiters (space, tab, newline, carriage return, form
    // feed), so "  note   warn " gives ["note", "warn"].
    StringTokenizer tokenizer = new StringTokenizer(value);
    while (tokenizer.hasMoreTokens()) {
      tokens.add(tokenizer.nextToken());
    }
    return tokens;
  }

}
