package ro.dalvetec.textsearch.xml;

import org.xml.sax.Attributes;

/**
 * Decides how the content of an XML element is stored.
 */
public interface XMLElementStorageProvider {

  /**
   * DISCARD drops the element content, INDEX makes it searchable, and the STORE_AS values keep it
   * as the title or the description.
   */
  public enum StorageType {
    DISCARD, INDEX, STORE_AS_TITLE, STORE_AS_DESCRIPTION
  }

  public StorageType getStorageType(String uri, String localName, String qName, Attributes atts);
}
