package ro.dalvetec.textsearch.xml;

import org.xml.sax.Attributes;

/**
 * Filters (key-value) attributes.
 *
 */
public interface XMLAttributeFilter {
  
  /**
   * (key-value)Attribute filter.
   * 
   * @param uri URI
   * @param localName local name
   * @param qName qName
   * @param attribs attributes
   * @param attribIndex index of an attribute
   * @return <code>true</code> if accepted, <code>false</code> otherwise.
   */
  public boolean accepts(String uri, String localName, String qName, Attributes attribs, int attribIndex);
}
