/*
 * Holds the reusable-topic flag given at construction; the field is protected so the mutable
 * subclass can change it.
 */
package ro.dalvetec.textsearch.props;

public class SimpleResourceProperties implements ResourceProperties{
	protected boolean isReusableTopic;
	public SimpleResourceProperties(boolean isReusableTopic){
		this.isReusableTopic = isReusableTopic;
	}

	public boolean isReusableTopic() {
		return isReusableTopic;
	}
}
