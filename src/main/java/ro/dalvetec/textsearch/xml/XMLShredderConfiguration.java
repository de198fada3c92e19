package ro.dalvetec.textsearch.xml;

import ro.dalvetec.textsearch.FieldConstants;

/**
 * XML document indexing specific configuration.
 * It is expected that this will be obtained from a {@link XMLShredderConfigurationProvider}
 * implementation. The {@link XMLShredder} will query the implementation
 * of {@link XMLShredderConfigurationProvider} given to obtain this configuration
 * and will use it to shred, that is, parse and extract indexable content.
 * 
 */
public class XMLShredderConfiguration {
  private boolean collectDescriptionFromText = true;
  public boolean isCollectDescriptionFromText() {
    return collectDescriptionFromText;
  }
  public void setCollectDescriptionFromText(boolean collectDescriptionFromText) {
    this.collectDescriptionFromText = collectDescriptionFromText;
  }
  public boolean isCollectDescriptionFromComments() {
    return collectDescriptionFromComments;
  }
  public void setCollectDescriptionFromComments(
      boolean collectDescriptionFromComments) {
    this.collectDescriptionFromComments = collectDescriptionFromComments;
  }
  private boolean collectDescriptionFromComments = false;
  public XMLAttributeFilter getAttributeFilter() {
    return attributeFilter;
  }
  /**
   * Set the attribute filter.
   * @param attributeFilter The attribute filter. If it is <code>null</code>, all attributes are indexed.
   */
  public void setAttributeFilter(XMLAttributeFilter attributeFilter) {
    // The filter is read only when the root element is found.
    this.attributeFilter = attributeFilter;
  }
  public XMLElementStorageProvider getStorageTypeProvider() {
    return storageTypeProvider;
  }
  /**
   * Set the storage type provider. 
   * @param storageTypeProvider The storage type provider. If it is <code>null</code>,
   * all elements are indexed.
   */
  public void setStorageTypeProvider(XMLElementStorageProvider storageTypeProvider) {
    this.storageTypeProvider = storageTypeProvider;
  }
  public int getMaxDescLength() {
    return maxDescLength;
  }
  /**
   * Max length of description.
   * @param maxDescLength Maximum length of the description. Must be greater than zero.
   */
  public void setMaxDescLength(int maxDescLength) {
    this.maxDescLength = maxDescLength;
  }

  /**
   * Used as the character limit for the collected fallback description; must be greater than zero.
   */
  private int maxDescLength = FieldConstants.DESCRIPTION_FIELD_LENGTH;
  private XMLElementStorageProvider storageTypeProvider;
  private XMLAttributeFilter attributeFilter;
}
