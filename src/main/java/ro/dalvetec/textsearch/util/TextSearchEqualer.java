package ro.dalvetec.textsearch.util;

import java.util.Objects;

/**
 * Equality checks that accept <code>null</code> values.
 */
public class TextSearchEqualer {

  private TextSearchEqualer() {
    // forbid instantiation
  }

  /**
   * Compare two objects that may be <code>null</code>.
   *
   * @param first The first object.
   * @param second The second object.
   * @return <code>true</code> when both are <code>null</code> or when they are equal.
   */
  public static boolean verifyEquals(Object first, Object second) {
    // True for two nulls, false when only one is null, otherwise first.equals(second).
    return Objects.equals(first, second);
  }
}
