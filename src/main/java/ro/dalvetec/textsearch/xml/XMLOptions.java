/*
 * Holds, without change after construction, the settings XMLDocumentCreator reads: the factory for
 * its SAX readers, whether one reader is kept across documents, and whether external entities
 * resolve to empty input.
 */
package ro.dalvetec.textsearch.xml;

public class XMLOptions {
  private final XMLParserFactory xmlParserFactory;
  private final boolean reuseParser;
  private final boolean disableEntityResolver;

  public XMLOptions(XMLParserFactory xmlParserFactory, boolean reuseParser, boolean disableEntityResolver){
    super();
    this.reuseParser = reuseParser;
    this.xmlParserFactory = xmlParserFactory;
    this.disableEntityResolver = disableEntityResolver;
  }

  public XMLParserFactory getXmlParserFactory() {
    return xmlParserFactory;
  }

  public boolean getReuseParser() {
    return reuseParser;
  }
  
  public boolean isDisableEntityResolver() {
    return disableEntityResolver;
  }
}
