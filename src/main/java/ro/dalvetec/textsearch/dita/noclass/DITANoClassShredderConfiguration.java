package ro.dalvetec.textsearch.dita.noclass;

import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * Configuration for documents which do not contain class attributes.
 */
public class DITANoClassShredderConfiguration extends XMLShredderConfiguration {
  public DITANoClassShredderConfiguration() {
    // No attribute filter is set, so the inherited default filter applies.
    setStorageTypeProvider(new DITANoClassElementStorageTypeProvider());
  }

}
