/*
 * Chooses the settings for shredding one XML document from details known when its root element
 * starts.
 */
package ro.dalvetec.textsearch.xml;

import org.xml.sax.Attributes;

public interface XMLShredderConfigurationProvider {
  /**
   * Called once per document, at the root start tag; DTD identifiers may be null if no DTD was
   * reported.
   */
  XMLShredderConfiguration getConfiguration(
      Attributes atts,
      String rootLocalName,
      String rootNamespace,
      String dtdPublicId,
      String dtdSystemId,
      String systemId);
}
