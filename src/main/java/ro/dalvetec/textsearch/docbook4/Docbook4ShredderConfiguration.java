/*
 * Configures DocBook 4 shredding with local-name storage rules and passes null to
 * setAttributeFilter, so no DocBook-specific attribute filter is set.
 */
package ro.dalvetec.textsearch.docbook4;

import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * Configuration for shredder for indexing DocBook 4 documents.
 */
public class Docbook4ShredderConfiguration extends XMLShredderConfiguration{

  public Docbook4ShredderConfiguration(){
    setStorageTypeProvider(new Docbook4ElementStorageTypeProvider());
    setAttributeFilter(null);
  }
  
}
