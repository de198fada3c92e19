/*
 * Holds a topic's current and previous reusable flags. isSameReusableState is true only when both
 * match, so (true, false) gives false.
 */
package ro.dalvetec.textsearch;

/**
 * Holds information about a reusable topic.
 * 
 */
public class ReusableMeta {
  
  public ReusableMeta(boolean isReusableTopic, boolean wasReusableTopic) {
    this.isReusableTopic = isReusableTopic;
    this.wasReusableTopic = wasReusableTopic;
  }
  
  private boolean isReusableTopic;
  private boolean wasReusableTopic;
  
  public boolean isSameReusableState() {
    return isReusableTopic == wasReusableTopic;
  }
  
  public boolean isReusableTopic() {
    return isReusableTopic;
  }

}
