package ro.dalvetec.textsearch.props;

import org.xml.sax.InputSource;

/**
 * An input source that also carries the properties of the resource it reads.
 */
public class InputSourceWithProperties extends InputSource {
	/**
	 * Properties given at construction; the input source's stream, reader and system id are set
	 * separately.
	 */
	private ResourceProperties props;

	public InputSourceWithProperties(ResourceProperties props) {
		this.props = props;
	}

	public ResourceProperties getProperties() {
		return props;
	}
}
