/*
 * Read-only view of a resource's properties, exposing only the reusable-topic flag.
 */
package ro.dalvetec.textsearch.props;

public interface ResourceProperties{
	boolean isReusableTopic();
}
