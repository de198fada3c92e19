package ro.dalvetec.textsearch.xsl;

import org.xml.sax.Attributes;

import ro.dalvetec.textsearch.xml.XMLElementStorageProvider;

/**
 * Used to provide the storage type (STORE, SKIP, INDEX)
 * for XSL elements. Every element is indexed.
 */
public class XSLElementStorageTypeProvider implements XMLElementStorageProvider {

	/**
	 * The result ignores the namespace, names and attributes, so every XSL element gets INDEX
	 * whatever it holds.
	 */
	@Override
	public StorageType getStorageType(String uri, String localName, String qName, Attributes atts) {
		return StorageType.INDEX;
	}

}
