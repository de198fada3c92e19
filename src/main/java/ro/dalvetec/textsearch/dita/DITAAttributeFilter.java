package ro.dalvetec.textsearch.dita;

import org.xml.sax.Attributes;

import ro.dalvetec.textsearch.xml.XMLAttributeFilter;

/**
 * Attribute filter for DITA documents.
 */
public class DITAAttributeFilter implements XMLAttributeFilter {

  @Override
  public boolean accepts(String uri, String localName, String qName, Attributes atts, int i) {
    // The DITA architecture attributes are filtered out.
    String attributeName = atts.getQName(i);
    // Matches on the qualified name, so a prefixed "class" or "domains" is kept; every other
    // attribute is accepted.
    return !"class".equals(attributeName)
      && !"domains".equals(attributeName)
      && !"ditaarch:DITAArchVersion".equals(attributeName);
  }
}
