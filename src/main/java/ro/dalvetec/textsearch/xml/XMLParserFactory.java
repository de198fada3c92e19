package ro.dalvetec.textsearch.xml;

import org.xml.sax.XMLReader;

/**
 * Factory to provide the xml parser to be used for indexing XML documents.
 * 
 * A reader can be created with or without a grammar cache.
 */
public interface XMLParserFactory {
  
  XMLReader newXMLReader();

  /**
   * The token returned in the bundle should be passed to the next call to share grammars.
   */
  XMLReaderBundle newXMLReaderWithGrammarCache(Object grammarCacheToken);
}
