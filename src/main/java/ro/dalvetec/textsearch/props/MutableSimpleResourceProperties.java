/*
 * Simple resource properties whose reusable-topic flag can also be changed after construction,
 * through the inherited protected field.
 */
package ro.dalvetec.textsearch.props;

public class MutableSimpleResourceProperties extends SimpleResourceProperties{
	public MutableSimpleResourceProperties(boolean isReusableTopic) {
		super(isReusableTopic);
	}

	public void setReusableTopic(boolean isReusableTopic) {
		this.isReusableTopic = isReusableTopic;
	}
}
