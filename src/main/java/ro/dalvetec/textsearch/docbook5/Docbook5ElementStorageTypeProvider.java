/*
 * Chooses how a DocBook 5 element's text is stored: names in the DocBook 5 namespace are looked up
 * in the inherited map, and everything else gets INDEX.
 */
package ro.dalvetec.textsearch.docbook5;

import org.xml.sax.Attributes;

import ro.dalvetec.textsearch.docbook4.Docbook4ElementStorageTypeProvider;

public class Docbook5ElementStorageTypeProvider extends Docbook4ElementStorageTypeProvider {
    
    @Override
    public StorageType getStorageType(String uri, String localName, String qName, Attributes atts) {
        StorageType st = StorageType.INDEX;
        if ("http://docbook.org/ns/docbook".equals(uri)) {
          st = map.get(localName);
          // A name missing from the map yields null, so it falls back to INDEX like elements
          // outside the namespace.
          if (st == null) {
            st = StorageType.INDEX;
          }
        }
        return st;
    }
}
