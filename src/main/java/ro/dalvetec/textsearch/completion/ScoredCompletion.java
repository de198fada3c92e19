package ro.dalvetec.textsearch.completion;

/**
 * A completion and its score.
 */
public class ScoredCompletion {

  private final String completion;

  private final long score;

  /**
   * Constructor.
   *
   * @param completion The completed text.
   * @param score The score, how often the completing term occurs in the index.
   */
  public ScoredCompletion(String completion, long score) {
    this.completion = completion;
    this.score = score;
  }

  /**
   * @return The completed text.
   */
  public String getCompletion() {
    return completion;
  }

  /**
   * @return The score, higher is better.
   */
  public long getScore() {
    return score;
  }

  @Override
  public String toString() {
    // "text score", for example "routers 3", as the debug log of the completions shows it.
    return completion + " " + score;
  }
}
