package ro.dalvetec.textsearch.xml;

import org.xml.sax.XMLReader;

/**
 * Holds an XMLReader and the grammar cache to be reused by others.
 */
public class XMLReaderBundle {
  private XMLReader xmlReader;
  /**
   * An opaque token, handed back to the factory on the next request.
   */
  private Object grammarCache;

  public XMLReaderBundle(XMLReader xmlReader, Object grammarCache){
    this.xmlReader = xmlReader;
    this.grammarCache = grammarCache;
  }

  /**
   * @return Returns the xmlReader.
   */
  public XMLReader getXmlReader() {
    return xmlReader;
  }

  /**
   * @return Returns the grammar cache.
   */
  public Object getGrammarCache() {
    return grammarCache;
  }
}
