/*
 * Builds Xerces SAX readers with namespace processing and schema validation switched on, using an
 * entity resolver from the test catalog resolver factory. Each reader gets its own new grammar
 * pool and symbol table, so readers share nothing. The grammar-cache variant wraps such a reader
 * and hands back the caller's token unchanged.
 */
package ro.dalvetec.textsearch.xml;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class XMLParserFactoryForTests implements XMLParserFactory{
  private static final Logger logger = LoggerFactory.getLogger(XMLParserFactoryForTests.class.getName());

  @Override
  public XMLReader newXMLReader() {
    
    XMLGrammarPoolImpl grammarPool = new XMLGrammarPoolImpl (); 
    SymbolTable symbolTable = new SymbolTable(); 
    
    // SAXParser implements XMLReader.
    SAXParser parser = new SAXParser(symbolTable, grammarPool);
    
      try {
        parser.setFeature("http://xml.org/sax/features/namespaces", true);
        parser.setFeature("http://apache.org/xml/features/validation/schema", true);
          
      } catch (SAXNotRecognizedException e) {
        logger.error(e.getMessage(), e);
      } catch (SAXNotSupportedException e) {
        logger.error(e.getMessage(), e);
      }
      
    parser.setEntityResolver(CatalogResolverFactoryForTests.getInstance().getResolver());

    if (logger.isDebugEnabled()) {
      logger.debug("Created parser " + parser);
    }
    
    return parser;
  }


  @Override
  public XMLReaderBundle newXMLReaderWithGrammarCache(Object grammarCacheToken) {
    // The token is not used to build a grammar pool, so a null token passed in comes back as null.
    return new XMLReaderBundle(newXMLReader(), grammarCacheToken);
  }
}
