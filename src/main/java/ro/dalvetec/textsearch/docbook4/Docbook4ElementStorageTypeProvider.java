/*
 * Maps DocBook 4 element local names to storage types. Title and abstract are stored as title and
 * description, while sectioning, paragraph and table-structure elements are discarded. Any element
 * not in the table is indexed.
 */
package ro.dalvetec.textsearch.docbook4;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

import ro.dalvetec.textsearch.xml.XMLElementStorageProvider;

/**
 * Defines what elements to index, store, discard. 
 */
public class Docbook4ElementStorageTypeProvider implements XMLElementStorageProvider{

  /**
   * Protected, so subclasses can add or replace entries after this constructor has filled the
   * table.
   */
  protected Map<String, StorageType> map = new HashMap<String, StorageType>(11);
  
  public Docbook4ElementStorageTypeProvider(){
    map.put("title", StorageType.STORE_AS_TITLE);
    map.put("abstract", StorageType.STORE_AS_DESCRIPTION);
    map.put("article", StorageType.DISCARD);
    map.put("book", StorageType.DISCARD);
    map.put("chapter", StorageType.DISCARD);
    map.put("section", StorageType.DISCARD);
    map.put("sect1", StorageType.DISCARD);
    map.put("sect2", StorageType.DISCARD);
    map.put("sect3", StorageType.DISCARD);
    map.put("sect4", StorageType.DISCARD);
    map.put("sect5", StorageType.DISCARD);
    map.put("para", StorageType.DISCARD);
    map.put("col", StorageType.DISCARD);
    map.put("tbody", StorageType.DISCARD);
    map.put("tfoot", StorageType.DISCARD);
    map.put("thead", StorageType.DISCARD);
    map.put("tgroup", StorageType.DISCARD);
    map.put("colspec", StorageType.DISCARD);
  }

  @Override
  public StorageType getStorageType(
    String uri, String localName, String qName, Attributes atts) {
    // Only the local name is used, and namespace and attributes are ignored; for example, para is
    // discarded while emphasis is indexed.
    StorageType st = map.get(localName);
    if(st == null){
      st = StorageType.INDEX;
    }
    return st;
  }

}
