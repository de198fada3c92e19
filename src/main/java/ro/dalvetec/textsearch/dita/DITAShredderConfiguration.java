/*
 * Configures DITA shredding with class-based storage rules and a filter that drops DITA
 * architecture attributes.
 */
package ro.dalvetec.textsearch.dita;

import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

public class DITAShredderConfiguration extends XMLShredderConfiguration{

  public DITAShredderConfiguration(){
    setStorageTypeProvider(new DITAElementStorageTypeProvider());
    setAttributeFilter(new DITAAttributeFilter());
  }
  
}
