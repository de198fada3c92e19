package ro.dalvetec.textsearch.xhtml;

import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * Shredder configuration that uses the XHTML element storage types.
 */
public class XHTMLShredderConfiguration extends XMLShredderConfiguration {

	/**
	 * Only the storage type provider differs from the base XML configuration.
	 */
	public XHTMLShredderConfiguration() {
		setStorageTypeProvider(new XHTMLElementStorageTypeProvider());
	}
}
