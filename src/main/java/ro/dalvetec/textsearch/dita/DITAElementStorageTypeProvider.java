/*
 * Decides how each DITA element is handled while shredding by reading its class attribute. Class
 * values that exactly equal a structural container key are discarded, values naming a title or
 * short description are stored in those roles, and everything else is indexed, including elements
 * with no class.
 */
package ro.dalvetec.textsearch.dita;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

import ro.dalvetec.textsearch.xml.XMLElementStorageProvider;

public class DITAElementStorageTypeProvider implements XMLElementStorageProvider{

  /**
   * Keys must equal the whole class attribute value, including the leading dash and the trailing
   * space, because lookup is an exact match and not a token search.
   */
  private Map<String, StorageType> map = new HashMap<String, StorageType>(8);
  
  public DITAElementStorageTypeProvider(){
    map.put("- topic/topic ", StorageType.DISCARD);
    map.put("- topic/body ", StorageType.DISCARD);
    map.put("- topic/section ", StorageType.DISCARD);
    map.put("- topic/p ", StorageType.DISCARD);
    map.put("- topic/topic concept/concept ", StorageType.DISCARD);
    map.put("- topic/body  concept/conbody ", StorageType.DISCARD);
    map.put("- topic/topic task/task ", StorageType.DISCARD);
    map.put("- topic/body task/taskbody ", StorageType.DISCARD);
    map.put("- topic/ol task/steps ", StorageType.DISCARD);
    map.put("- topic/tgroup ", StorageType.DISCARD);
    map.put("- topic/colspec ", StorageType.DISCARD);
    map.put("- topic/tbody ", StorageType.DISCARD);
    map.put("- topic/thead ", StorageType.DISCARD);
  }

  @Override
  public StorageType getStorageType(
    String uri, String localName, String qName, Attributes atts) {
    StorageType st;
    // Example: class "- topic/title task/title " is not a key but contains " topic/title ", so it
    // becomes STORE_AS_TITLE.
    String cls = atts.getValue("class");
    if(cls != null){
      st = map.get(cls);
      if(st == null){
        if(cls.contains(" topic/title ")){
          st = StorageType.STORE_AS_TITLE;
        } else if(cls.contains(" topic/shortdesc ")){
          st = StorageType.STORE_AS_DESCRIPTION;
        } else{
          st = StorageType.INDEX;
        }
      }
    } else {
      st = StorageType.INDEX;
    }
    return st;
  }

}
