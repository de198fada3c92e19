package ro.dalvetec.textsearch.xsd;

import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * Configurator for the XSD XML document type shredder.
 */
public class XSDShredderConfiguration extends XMLShredderConfiguration {
	
	/**
	 * Sets only the storage provider; all other settings keep the defaults of
	 * XMLShredderConfiguration.
	 */
	public XSDShredderConfiguration(){
		setStorageTypeProvider(new XSDElementStorageTypeProvider());
	}

}
