package ro.dalvetec.textsearch.completion;

/**
 * Options for the completions.
 */
public class CompletionOptions {

  /**
   * The default number of completions.
   */
  public static final int DEFAULT_MAX_COMPLETIONS = 10;

  private final int maxCompletions;

  /**
   * Constructor that allows {@value #DEFAULT_MAX_COMPLETIONS} completions.
   */
  public CompletionOptions() {
    this(DEFAULT_MAX_COMPLETIONS);
  }

  /**
   * Constructor.
   *
   * @param maxCompletions The largest number of completions to return.
   */
  public CompletionOptions(int maxCompletions) {
    // Not checked. Zero gives empty lists; a negative value makes getCompletions throw for any
    // prefix that has words.
    this.maxCompletions = maxCompletions;
  }

  /**
   * @return The largest number of completions to return.
   */
  public int getMaxCompletions() {
    return maxCompletions;
  }
}
