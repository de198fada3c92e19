package ro.dalvetec.textsearch.util;

/**
 * Two values kept together.
 *
 * @param <L> The type of the left value.
 * @param <R> The type of the right value.
 */
public class Pair<L, R> {

  private final L left;

  private final R right;

  /**
   * Constructor.
   *
   * @param left The left value.
   * @param right The right value.
   */
  public Pair(L left, R right) {
    // Neither value is checked; either may be null, and the references are kept as given.
    this.left = left;
    this.right = right;
  }

  /**
   * @return The left value.
   */
  public L getLeft() {
    return left;
  }

  /**
   * @return The right value.
   */
  public R getRight() {
    return right;
  }
}
