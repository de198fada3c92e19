package ro.dalvetec.textsearch;

import java.util.ArrayList;
import java.util.regex.Pattern;

import ro.dalvetec.textsearch.util.RegExpUtil;

public class IgnoreHandler
{

  public IgnoreHandler(String ignorePatterns)
  {
    if (ignorePatterns != null) {
      // Comma-separated wildcard patterns; blank entries such as in "a,,b" are skipped.
      String[] split = ignorePatterns.split(",");
      patterns = new ArrayList<Pattern>();
      for(int i=0;i < split.length; i++){
        split[i] = split[i].trim();
        if (split[i].length() > 0) {
          // Each wildcard pattern is turned into a regex that must match the whole URI.
          String regex = RegExpUtil.convertWildcardToRegexp(split[i], true);
          patterns.add(Pattern.compile(regex));
        }
      }
    } else {
      this.patterns = null;
    }
  }
  
  /**
   * Check if the 'uri' is ignored based on the set of patterns
   * given in the constructor.
   * @param uri the uri to check
   * @return true if the resource is ignored
   */
  public boolean isIgnored(String uri) {
    boolean isIgnored = false;
    if (patterns != null) {
      // The loop does not stop at the first match; the result is true if any pattern matches.
      for (Pattern p : patterns) {
        if (p.matcher(uri).matches()) {
          isIgnored = true;
        }
      }
    }
    return isIgnored;
  }
  /**
   * File name patterns that which should be ignored when
   * indexing. Can be <code>null</code>.
   */
  private ArrayList<Pattern> patterns;

}
