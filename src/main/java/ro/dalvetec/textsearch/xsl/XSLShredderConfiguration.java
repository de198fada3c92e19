package ro.dalvetec.textsearch.xsl;

import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * Configurator for the XSL XML document type shredder.
 */
public class XSLShredderConfiguration extends XMLShredderConfiguration {
	
	public XSLShredderConfiguration(){
		setStorageTypeProvider(new XSLElementStorageTypeProvider());
		
		// The document description is collected from XML comments, not from text.
		setCollectDescriptionFromComments(true);
		// Text is turned off explicitly so that the description comes only from comments, whatever
		// the inherited default is.
		setCollectDescriptionFromText(false);
	}

}
