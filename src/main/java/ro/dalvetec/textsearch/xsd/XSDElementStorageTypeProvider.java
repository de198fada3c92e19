package ro.dalvetec.textsearch.xsd;

import org.xml.sax.Attributes;

import ro.dalvetec.textsearch.xml.XMLElementStorageProvider;

/**
 * Used to provide the storage type (STORE, SKIP, INDEX)
 * for XSD elements. Every element is indexed.
 */
public class XSDElementStorageTypeProvider implements XMLElementStorageProvider {

	/**
	 * The result ignores the namespace, names and attributes, so every XSD element gets INDEX
	 * whatever it holds.
	 */
	@Override
	public StorageType getStorageType(String uri, String localName, String qName, Attributes atts) {
		return StorageType.INDEX;
	}

}
