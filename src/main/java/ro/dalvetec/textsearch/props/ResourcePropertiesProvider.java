/*
 * Looks up a resource's properties from its system identifier URL.
 */
package ro.dalvetec.textsearch.props;

import java.net.URL;

public interface ResourcePropertiesProvider {
	public ResourceProperties getProperties(URL systemId);
}
