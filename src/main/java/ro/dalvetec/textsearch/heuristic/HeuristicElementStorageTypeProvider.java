/*
 * Picks a storage type for an XML element from its local name alone, ignoring the namespace,
 * qualified name and attributes: a fixed table sends title to title storage and four
 * description-like names to description storage, and every other name is indexed.
 */
package ro.dalvetec.textsearch.heuristic;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

import ro.dalvetec.textsearch.xml.XMLElementStorageProvider;

/**
 * This is the default implementation for the {@link XMLElementStorageProvider}.
 */
public class HeuristicElementStorageTypeProvider implements XMLElementStorageProvider {
  
  /**
   * Lookups are case-sensitive, so names such as "Title" or "ABSTRACT" fall through to INDEX.
   */
  private Map<String, StorageType> map = new HashMap<String, StorageType>(5);

  /**
   * Constructor.
   */
  public HeuristicElementStorageTypeProvider() {
    map.put("title",        StorageType.STORE_AS_TITLE);
    map.put("abstract",     StorageType.STORE_AS_DESCRIPTION);
    map.put("shortdesc",    StorageType.STORE_AS_DESCRIPTION);
    map.put("sourceDesc",   StorageType.STORE_AS_DESCRIPTION);
    map.put("description",  StorageType.STORE_AS_DESCRIPTION);
  }

  @Override
  public StorageType getStorageType(String uri, String localName, String qName, Attributes atts) {
    StorageType st = map.get(localName);
    if (st == null) {
      st = StorageType.INDEX;
    }
    return st;
  }
}
