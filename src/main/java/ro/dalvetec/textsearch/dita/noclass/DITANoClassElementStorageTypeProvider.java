/*
 * Chooses how each element of a DITA document without class attributes is handled, going by local
 * name alone. Structural containers are discarded, title and shortdesc are stored in those roles,
 * and any other element is indexed.
 */
package ro.dalvetec.textsearch.dita.noclass;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

import ro.dalvetec.textsearch.xml.XMLElementStorageProvider;

/**
 * Element storage type provider for DITA documents without class attributes.
 */
public class DITANoClassElementStorageTypeProvider implements XMLElementStorageProvider {

  /**
   * Filled in an instance initializer, so every constructor gets the same fixed table of discarded
   * element names.
   */
  private final Map<String, StorageType> map;

  {
    map = new HashMap<String, StorageType>(14);
    map.put("topic", StorageType.DISCARD);
    map.put("body", StorageType.DISCARD);
    map.put("section", StorageType.DISCARD);
    map.put("p", StorageType.DISCARD);
    map.put("concept", StorageType.DISCARD);
    map.put("conbody", StorageType.DISCARD);
    map.put("task", StorageType.DISCARD);
    map.put("taskbody", StorageType.DISCARD);
    map.put("steps", StorageType.DISCARD);
    map.put("tgroup", StorageType.DISCARD);
    map.put("colspec", StorageType.DISCARD);
    map.put("tbody", StorageType.DISCARD);
    map.put("thead", StorageType.DISCARD);
  }

  @Override
  public StorageType getStorageType(String uri, String localName, String qName, Attributes atts) {
    // Matching uses the exact, case-sensitive local name, so any other spelling falls through to
    // INDEX; for example, the local name title becomes STORE_AS_TITLE.
    StorageType st = map.get(localName);
    if (st == null) {
      if (localName.equals("title")) {
        st = StorageType.STORE_AS_TITLE;
      } else if (localName.equals("shortdesc")) {
        st = StorageType.STORE_AS_DESCRIPTION;
      } else {
        st = StorageType.INDEX;
      }
    }
    return st;
  }

}
