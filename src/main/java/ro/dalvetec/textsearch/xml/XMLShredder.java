package ro.dalvetec.textsearch.xml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.ext.Locator2;
import org.xml.sax.helpers.DefaultHandler;

import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.fields.TextWithTermVectorsAndPositionsField;
import ro.dalvetec.textsearch.io.StringBuilderReader;
import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.util.Normalizer;
import ro.dalvetec.textsearch.util.TrimUtil;
import ro.dalvetec.textsearch.xml.XMLElementStorageProvider.StorageType;

/**
 * SAX Handler that collects the necessary info for indexing a XML document. 
 */
public class XMLShredder extends DefaultHandler implements LexicalHandler{

  /**
   * The way we boost the <code>&lt;title&gt;</code> elements not to get ignored
   * in the "relevance vs importance" formula.
   */
  private final static int TITLE_RELATIVE_IMPORTANCE =  4;

  /**
   * Buffer with the not trimmed raw content of the XML including element/attributes names and values.
   */
  private StringBuilder rawContent = new StringBuilder();
  /**
   * Buffer with the long description (may be longer than 256 chars).
   */
  private StringBuilder longDesc = new StringBuilder();

  /**
   * The path to the document we are reading. The path is such we can open it.
   */
  private final String systemId;
  
  /**
   * If we are in <em>skimming mode</em>, <code>true</code>. 
   * Otherwise, <code>false</code>.
   */
  private boolean isSkimmingMode;

  /**
   * Throw an exception to indicate that we are in the skimming mode and we are 
   * done collecting title and description.
   */
  static class SkimmingEndedException extends SAXException{}
  
  /**
   * Constructor.
   * @param configurationProvider The configuration provider. Not <code>null</code>.
   * @param systemId The path to the document we are reading. The path is such we can open it.
   * @param isSkimmingMode If we are in <em>skimming mode</em>, <code>true</code>. 
   */
  public XMLShredder(XMLShredderConfigurationProvider configurationProvider, String systemId, boolean isSkimmingMode){
    this.configurationProvider = configurationProvider;
    this.systemId = systemId;
    this.isSkimmingMode = isSkimmingMode;
  }
  
  /**
   * Set configuration for the given document.
   * This is called when the root is found.
   * 
   * @param config Document configuration.
   */
  private void setConfiguration(XMLShredderConfiguration config){
    this.attributeFilter = config.getAttributeFilter();
    this.storageTypeProvider = config.getStorageTypeProvider();
    // A value other than -1 set through setMaxDescLengthForTests overrides the configured limit;
    // -1 means unset.
    if (this.maxDescLengthForTests != -1){
      this.maxDescLength = this.maxDescLengthForTests;
    } else {
      this.maxDescLength = config.getMaxDescLength();
    }
    this.collectDescriptionFromComments = config.isCollectDescriptionFromComments();
    this.collectDescriptionFromText = config.isCollectDescriptionFromText();
  }
  
  /**
   * Local/URI qualified name.
   */
  private static class QName{
    
    private String localName;
    private String uri;
    
    private QName(String localName, String uri){
      this.localName = localName;
      this.uri = uri;
    }
    
    @Override
    public boolean equals(Object obj) {
      boolean equal = this == obj;
      if (!equal && obj instanceof QName) {
        QName other = (QName) obj;
        if (other != null && this.localName.equals(other.localName)
            && this.uri.equals(other.uri)) {
          equal = true;
        }
      }
      return equal;
    }
    
    @Override
    public int hashCode() {
      // Only the local name is hashed, so names that differ only by namespace share a bucket;
      // equals still tells them apart by URI.
      return localName.hashCode();
    }
    
    @Override
    public String toString() {
      return "QName{"+ localName + "#" + uri + "}";
    }
  }
  
  /**
   * Collects a list of non overlapping intervals of the big text, together with their storage type. 
   */
  private class ContentAccumulator{
    private boolean isEmpty(){
      return list.isEmpty();
    }
    /**
     * A Reader that reads from a list of non overlapping intervals. The content is collected from the big text.
     */
    private class ContentReader extends Reader{

      /**
       * Current range index.
       */
      private int cRangeIndex = -1;

      /**
       * Current index in the current range.
       */
      private int cCharIndex = 0;
      /**
       * Current range.
       */
      private ContentRange cRange;

      @Override
      public int read(char[] cbuf, int off, int len) throws IOException {
        if (logger.isDebugEnabled()) logger.debug("Reading. Current range "+cRange+", list is "+list);
        // A range of length zero, or a finished one, moves to the next range; once the list is
        // exhausted cRange stays null and every later read returns -1.
        if (cRange == null || cCharIndex >= cRange.getLength()) {
          nextRange();
        }
        final int rd;
        if (cRange == null) {
          rd = -1;
        } else {
          // A single read never crosses a range boundary, so it may return fewer than len chars
          // even when more ranges follow.
          final int n = Math.min(cRange.getLength() - cCharIndex, len);
          // Offsets index into rawContent, so rawContent must not be altered in place after ranges
          // are recorded; it is only ever appended to.
          rawContent.getChars(cRange.startOffset + cCharIndex, cRange.startOffset + cCharIndex + n, cbuf, off);
          cCharIndex += n;
          rd = n;
        }
        return rd;
      }
      /**
       * Advance to the next range.
       */
      private void nextRange() {
        cRangeIndex++;
        if (cRangeIndex < list.size()) {
          cRange = list.get(cRangeIndex);
          cCharIndex = 0;
        } else {
          cRange = null;
        }
      }

      @Override
      public void close() throws IOException {
      }
    }
    /**
     * An interval.
     */
    private class ContentRange{

      /**
       * Constructor.
       * @param startOffset Start index (inclusive).
       * @param endOffset End index (exclusive).
       */
      private ContentRange(int startOffset, int endOffset) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
      }

      /**
       * Start index (inclusive).
       */
      private int startOffset;
      /**
       * End index (exclusive).
       */
      private int endOffset;

      /**
       * Returns the length.
       * @return The length. 
       */
      public int getLength(){
        return endOffset - startOffset;
      }
      @Override
      public String toString() {
        return "["+startOffset+", "+endOffset+"]";
      }
    }

    /**
     * List of intervals to collect. They are non overlapping because there is no way an element to end before it starts :).
     */
    private List<ContentRange> list = new ArrayList<>(1);
    private StorageType storageType;

    /**
     * Add a new range.
     * @param startOffset Start index (inclusive)
     * @param endOffset End index (exclusive). 
     */
    private void add(int startOffset, int endOffset) {
      final ContentRange range = new ContentRange(startOffset, endOffset);
      if (logger.isDebugEnabled())
        logger.debug("Adding range "+range+" to "+list+" "+this.hashCode());
      list.add(range);
    }
    /**
     * Create a new Reader to read from the list of ranges.
     * @return A new Reader on the big StringBuilder that concats the chunks.
     */
    private Reader createReader() {
      final ContentReader reader = new ContentReader();
      if (logger.isDebugEnabled())
        logger.debug("Created reader "+reader+" for "+list+" "+this);
      return reader;
    }
    private void setStorageType(StorageType storageType) {
      this.storageType = storageType;
    }
    private StorageType getStorageType() {
      return storageType;
    }
    
    /**
     * Get the content of the first range. If there is no range, return
     * <code>null</code>.
     * 
     * @return The content of the first range or <code>null</code>.
     */
    private String getFirstRangeContent(){
      String ret = null;
      if (list.size() > 0){
        ContentRange contentRange = list.get(0);
        // Title and description use only the first occurrence of the element, even if it appeared
        // several times.
        ret = rawContent.substring(contentRange.startOffset, contentRange.endOffset); 
      }
      return ret;      
    }
  }

  /**
   * The current QName stack.
   */
  private Stack<QName> qNameStack = new Stack<>();
  /**
   * The storage types of the open elements.
   */
  private Stack<StorageType> storageStack = new Stack<>();
  /**
   * The start indices in the raw content of the open elements.
   */
  private Stack<Integer> stIndexStack = new Stack<>();

  private HashMap<QName, ContentAccumulator> elementsAccumulators = new HashMap<>();
  private HashMap<QName, StringBuilder> attributesAccumulators = new HashMap<>();
  private Normalizer normalizer = new Normalizer();
  
  private ContentAccumulator piAccumulator = new ContentAccumulator();
  private ContentAccumulator commentsAccumulator = new ContentAccumulator();
  
  /*
   * (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#endDocument()
   */
  @Override
  public void endDocument() throws SAXException {
  }

  /**
   * Get the Lucene document.
   * 
   * @return The Lucene document.
   */
  public Document getLuceneDocument(){
    Document luceneDocument = new Document();

    if (!commentsAccumulator.isEmpty()){
      luceneDocument.add(new TextField("__xml_comment__", commentsAccumulator.createReader()));
    }
    if (!piAccumulator.isEmpty()){
      luceneDocument.add(new TextField("__xml_processing_instruction__", piAccumulator.createReader()));
    }
    String titleStr = null;
    String descStr = null;
    Set<QName> elems = elementsAccumulators.keySet();
    for (Iterator<QName> iterator = elems.iterator(); iterator.hasNext();) {
      QName qName = iterator.next();
      if (logger.isDebugEnabled())
          logger.debug("Creating field for "+qName);
      final ContentAccumulator acc = elementsAccumulators.get(qName);
      if (!acc.isEmpty()) {
        // The storage type is fixed by the first end of this name, so later occurrences with a
        // different type are gathered under that first type.
        switch (acc.getStorageType()) {
          case INDEX: {
            luceneDocument.add(new TextField(qName.localName, acc.createReader()));
            break;
          }
          case STORE_AS_TITLE: {
            // In skimming mode title and description elements feed only the stored title or
            // description fields, not a searchable element field.
            if (!isSkimmingMode){
              luceneDocument.add(new TextField(qName.localName, acc.createReader()));
            }

            String title = acc.getFirstRangeContent();
            if (title != null) {
              titleStr = removeAttrsPIsAndCommentContentsAndNormalize(title);
              luceneDocument.add(new StringField("__xml_title__",
                  trimToWordBoundary(titleStr, FieldConstants.TITLE_FIELD_LENGTH, true), Field.Store.YES));
            }
            break;
          }
          case STORE_AS_DESCRIPTION: {
            if (!isSkimmingMode){
              luceneDocument.add(new TextField(qName.localName, acc.createReader()));
            }
            
            String description = acc.getFirstRangeContent();
            if (description != null) {
              descStr = removeAttrsPIsAndCommentContentsAndNormalize(description);
              luceneDocument.add(new StringField("__xml_description__",
                  trimToWordBoundary(descStr, FieldConstants.DESCRIPTION_FIELD_LENGTH, true), Field.Store.YES));
            }
            break;
          }
          default:
            logger.error("Should not get here. This is a programming error.");
        }
      }
    }
    Set<QName> attrs = attributesAccumulators.keySet();
    for (Iterator<QName> iterator = attrs.iterator(); iterator.hasNext();) {
      QName qName = iterator.next();
      
      StringBuilder value = attributesAccumulators.get(qName);

      luceneDocument.add(new TextField('@'+qName.localName, value.toString(), Store.NO));
    }
    // The long description is a fallback used only when no description element was found.
    if (descStr == null){
      String longDescStr = longDesc.toString().replaceAll("\\s+", " ").trim();
      //Remove title from the description
      if (titleStr != null && longDescStr.startsWith(titleStr)){
        // Example: title "Intro" and collected text "Intro Some text" give " Some text" before
        // trimming.
        longDescStr = longDescStr.substring(titleStr.length());
      }
      String desc = trimToWordBoundary(longDescStr, FieldConstants.DESCRIPTION_FIELD_LENGTH, false);
      if (desc.length()>0){
        // The dots show that text was dropped after the collected description.
        luceneDocument.add(new StringField("__desc__", desc + (isContentAfterDescription?"...":""), Store.YES));
      }
    }

    if (detectedRootLocalName != null){
      luceneDocument.add(new StringField("__xml_root__", detectedRootLocalName, Store.NO));
    }

    //Add title if not empty
    if (titleStr != null){
      // Adding the title text four times to __text__ raises its term frequency relative to the
      // body.
      for (int i = 0; i< TITLE_RELATIVE_IMPORTANCE; i++){
        addTextField(luceneDocument, titleStr);
      }
    }
    addTextAndTermsFields(luceneDocument, rawContent);
    return luceneDocument;
  }

  /**
   * Add text file.
   * 
   * @param luceneDocument The document to add the field to.
   * @param content        Field content. 
   */
  private void addTextField(Document luceneDocument, String content) {
    luceneDocument.add(new TextField("__text__", new StringReader(content)));
  }

  /**
   * Add the text field and the completion terms field for the raw content.
   * 
   * @param luceneDocument The document to add the fields to.
   * @param rawContent     The raw content.
   */
  private void addTextAndTermsFields(Document luceneDocument, StringBuilder rawContent) {
    luceneDocument.add(new TextField("__text__", new StringBuilderReader(rawContent)));
    // For autocompletion we need terms
    luceneDocument.add(new TextWithTermVectorsAndPositionsField("__completion_terms__",
        new IgnorableChunksFilterStringReader(rawContent)));
  }

  /**
   * <ul>
   * <li>Remove content added for attributes, PIs and comments (surrounded by
   * {@value #IGNORABLE_MARKER}.</li>
   * <li>Trim and normalize the remaining string</li>.
   * </ul>
   * 
   * @param content The XML markup that needs to be cleaned, normalized and trimmed.
   * @return The treated content.
   */
  private String removeAttrsPIsAndCommentContentsAndNormalize(String content){
    // A reluctant match removes each marker-delimited chunk on its own, so text between two chunks
    // survives. The chunk may span lines.
    content = content.replaceAll("(?s)"+IGNORABLE_MARKER+"(.*?)"+IGNORABLE_MARKER, "");
    content = content.replaceAll("\\s+", " ").trim();
    return content;
  }

  /**
   * Trim string to be no longer than <code>limit</code> characters.
   * If it ends in a word, trim it to the end of the word.
   * If there would be at least three dots (...), but there is no three
   * characters left to add them, the string <code>in</code> will be extended.
   * 
   * @param in The string to be trimmed.
   * @param limit The limit of the string.
   * @param addDots If we need to add <tt>...</tt> after the trimmed string.
   * @return The trimmed <code>in</code> String.
   */
  String trimToWordBoundary(String in, int limit, boolean addDots){
    String ret;
    if (in.length() != 0){
      char[] buff = in.toCharArray();
      int wbSize = trimToWordBoundary(buff, limit, buff.length);
      if (addDots){
        int delta = buff.length - wbSize;
        // When nothing was cut the buffer is shrunk to its length and no dots are added.
        if (delta == 0){
          buff= Arrays.copyOf(buff, wbSize);
        } else {
          // Fewer than 3 chars were cut, so the buffer is grown to fit the three dots; this is why
          // the result can exceed limit by up to 3.
          if (delta < 3){
            buff = Arrays.copyOf(buff, wbSize + 3);
          }
          buff[wbSize ++] = '.';
          buff[wbSize ++] = '.';
          buff[wbSize ++] = '.';
        }
      }
      ret = new String(buff, 0, wbSize);
    } else {
      ret = in;
    }
    
    return ret;
  }

  private static final Logger logger = LoggerFactory.getLogger(XMLShredder.class.getName());

  /**
   * <code>true</code> when the description has been collected.
   */
  boolean collectedDescription;
  private XMLAttributeFilter attributeFilter;
  private boolean collectDescriptionFromComments = false;
  private boolean collectDescriptionFromText = true;
  private int maxDescLength;
  private XMLElementStorageProvider storageTypeProvider;
  private XMLShredderConfigurationProvider configurationProvider;
  private String detectedRootLocalName;
  private String detectedRootNamespace;
  private String detectedDTDPublicId;
  private String detectedDTDSystemId;
  private int maxDescLengthForTests = -1;
  /**
   * Marks the start and the end of the raw content chunks added for attributes, PIs, comments and namespaces.
   */
  public static final char IGNORABLE_MARKER = '\0';
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    boolean isRoot = false;
    // The first element seen is the root; only it sets detectedRootLocalName.
    if (detectedRootLocalName == null){
      detectedRootLocalName = localName;
      isRoot = true;
    }
    if (detectedRootNamespace == null){
      detectedRootNamespace = uri;
    }
    if (isRoot){
      // The configuration is built once, on the first element, so the attribute filter and storage
      // provider are null for nothing before it; DTD ids are already known because startDTD fires
      // before the root.
      setConfiguration(configurationProvider.getConfiguration(atts, detectedRootLocalName, detectedRootNamespace, detectedDTDPublicId, detectedDTDSystemId, systemId));
    }
    //First we collect all the text.
    //Add a space as separator. In the process of normalization these will be compressed.
    addSpaceBreak();
    //Then we pay attention to tags and attributes. 
    if (logger.isDebugEnabled()){
      logger.debug("Starting element "+localName+" # "+TextSearchURIUtil.maskPasswords(uri)+ " "+qName); 
    }
    qNameStack.push(new QName(localName, uri));
    // Start offset is taken before attribute text is appended, so the element's range contains its
    // own attribute chunk; removeAttrsPIsAndCommentContentsAndNormalize strips it later.
    stIndexStack.push(rawContent.length());
    if (atts.getLength() > 0 && !isSkimmingMode) {
      StringBuilder attrsContent = null;
      for (int i = 0, dl = atts.getLength(); i < dl; i ++) {
        boolean accepted;
        if (attributeFilter != null){
          accepted = attributeFilter.accepts(uri, localName, qName, atts, i);
        } else {
          accepted = true;
        }
        if (accepted){
          if (attrsContent == null){
            attrsContent = new StringBuilder();
          }
          String av = atts.getValue(i);
          attrsContent.append(atts.getQName(i)).append(' ').append(av).append(' ');
          QName aqn = new QName(atts.getLocalName(i), atts.getURI(i));
          StringBuilder attrBuilder = attributesAccumulators.get(aqn);
          if (attrBuilder == null) {
            attrBuilder = new StringBuilder();
            attributesAccumulators.put(aqn, attrBuilder);
          } else {
            attrBuilder.append(' ');
          }
          attrBuilder.append(av);
        }
      }
      if (attrsContent != null){
        // The markers let the stored title and description, and the completion terms reader, skip
        // attribute text.
        rawContent.append(IGNORABLE_MARKER).append(attrsContent).append(IGNORABLE_MARKER);
      }
    }
    StorageType storageType = StorageType.INDEX;
    if (storageTypeProvider != null){
      storageType = storageTypeProvider.getStorageType(uri, localName, qName, atts);
      // In skimming mode only title and description elements are accumulated; the rest are
      // discarded.
      if (isSkimmingMode && 
          storageType != StorageType.STORE_AS_DESCRIPTION &&
          storageType != StorageType.STORE_AS_TITLE){
        storageType = StorageType.DISCARD;       
      }
      // allElementsToFields turns discarded elements back into indexed fields, outside skimming
      // mode only.
      if (!isSkimmingMode && allElementsToFields && storageType == StorageType.DISCARD){
        storageType = StorageType.INDEX;
      }
    }
    // The three stacks are pushed here and popped together in endElement, so they always have the
    // same depth.
    storageStack.push(storageType);
  }

  /**
   * Add a space to separate two words the words at the edges.
   */
  private void addSpaceBreak() {
    addSpaceBreak(rawContent);
    if (collectDescriptionFromComments || collectDescriptionFromText){
      if (!collectedDescription){
        addSpaceBreak(longDesc);
      }
    }
  }
  
  /**
   * Add a space to separate two words the words at the edges.
   */
  private void addSpaceBreak(StringBuilder rawContent) {
    final int len = rawContent.length();
    // Never adds a space to an empty builder nor doubles one already at the end.
    if (len > 0 && rawContent.charAt(len - 1) != ' ') {
      rawContent.append(' ');
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    addSpaceBreak();
    int stIndex = stIndexStack.pop();
    int enIndex = rawContent.length();
    QName q = qNameStack.pop();
    final StorageType storageType = storageStack.pop();
    if (logger.isDebugEnabled())
      logger.debug("Ending element "+qName);
    // Equal offsets mean the element added nothing, so no range is recorded.
    if (stIndex < enIndex){
      if (logger.isDebugEnabled()){
        logger.debug("There is text content.");
      }
      // A nested element with the same name is skipped because its text already lies inside the
      // outer range; this keeps ranges non overlapping.
      if (!qNameStack.contains(q)){
        if (storageType != StorageType.DISCARD){
          ContentAccumulator acc = elementsAccumulators.computeIfAbsent(q, k -> {
            ContentAccumulator a = new ContentAccumulator();
            a.setStorageType(storageType);
            return a;
          });
          acc.add(stIndex, enIndex);
        }
      }
      //Stop if we collected title and description
      if (isSkimmingMode){
        // Thrown to stop parsing early; the caller must treat SkimmingEndedException as normal
        // completion.
        if (hasCollectedTitleAndDescription()){
          throw new SkimmingEndedException();
        }
      }
    }
  }

  /**
   * Check if title and description elements are collected.
   * @return if title and description elements are collected.
   */
  private boolean hasCollectedTitleAndDescription() {
    boolean collected = false;
    // Exactly two accumulators are expected: title counts 2, description 1, so only one of each
    // gives 3; two titles give 4 and do not pass.
    if (elementsAccumulators.size() == 2){
      Collection<ContentAccumulator> accs = elementsAccumulators.values();
      int s = 0;
      for (Iterator<ContentAccumulator> iterator = accs.iterator(); iterator.hasNext();) {
        ContentAccumulator acc = iterator.next();
        if (acc.getStorageType() == StorageType.STORE_AS_DESCRIPTION){
          s ++;
        } else if (acc.getStorageType() == StorageType.STORE_AS_TITLE){
          s += 2;
        }
      }
      collected = s == 3;
    }
    return collected;
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    rawContent.append(ch, start, length);
    if (collectDescriptionFromText){
      appendDescription(ch, start, length);
    }
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    boolean isReviewPI = false;
    // Processing instructions whose target starts with oxy_ are left out, except oxy_custom_start
    // ones whose data does not name the content highlight type.
    if (target.startsWith("oxy_")){
      if (!target.startsWith("oxy_custom_start") || data.indexOf("type=\"oxy_content_highlight\"") != -1){
        isReviewPI = true;
      }
    }
    if(!isReviewPI){  
      //Collect the PI content.
      int stIndex = rawContent.length();
      rawContent.append( IGNORABLE_MARKER).append(' ').append(target).append(' ').append(data).append(' ').append(IGNORABLE_MARKER);
      int enIndex = rawContent.length();
      piAccumulator.add(stIndex, enIndex);
    }
  }

  @Override
  public void startDTD(String name, String publicId, String systemId)
      throws SAXException {
    this.detectedDTDPublicId = publicId;
    this.detectedDTDSystemId = systemId;
    inDtd = true;
  }

  private boolean inDtd = false;
  
  @Override
  public void endDTD() throws SAXException {
    inDtd = false;
  }

  @Override
  public void startEntity(String name) throws SAXException {
  }

  @Override
  public void endEntity(String name) throws SAXException {
  }

  @Override
  public void startCDATA() throws SAXException {
  }

  @Override
  public void endCDATA() throws SAXException {
  }

  @Override
  public void comment(char[] ch, int start, int length) throws SAXException {
    // Comments inside the DTD are not document content and are ignored.
    if (!inDtd){
      int stIndex = rawContent.length();
      rawContent.append(IGNORABLE_MARKER).append(' ').append(ch, start, length).append(' ').append(IGNORABLE_MARKER);
      final int enIndex = rawContent.length();
      commentsAccumulator.add(stIndex, enIndex);
      if (collectDescriptionFromComments){
        appendDescription(ch, start, length);
      }
    }
  }
  
  private void appendDescription(char[] ch, int start, int length){
    int cLen = longDesc.length();
    if (!collectedDescription){
      // Once the limit is reached the next call marks the description as collected instead of
      // appending.
      if ( cLen < maxDescLength ) {
        // Tells the normalizer whether leading whitespace can be dropped because the description
        // already ends in whitespace or is empty.
        final boolean removeWSAtStart = cLen == 0 || Character.isWhitespace(longDesc.charAt(cLen - 1));
        int l = normalizer.normalizeArray(ch, start, length, removeWSAtStart);
        char[] buff = normalizer.getBuffer();
        // Only the remaining room is allowed, e.g. limit 256 with 250 collected leaves 6 chars.
        l = trimToWordBoundary(buff, maxDescLength - cLen, l);
        if (l > 0){
          longDesc.append(buff, 0, l);
        }
      } else {
        collectedDescription = true;
      }
    } else {
      // Any text that arrives after the description is full sets the flag that adds the trailing
      // dots.
      isContentAfterDescription = true;
    }
  }
  
  private boolean isContentAfterDescription = false;

  /**
   * Trim buffer to be no longer than <code>maxLen</code> characters. If it
   * ends in a word, trim it to the end of the word. If the buffer is longer
   * than <code>maxLen</code>, the description is marked as collected.
   * 
   * @param buffer
   *          The buffer to be trimmed.
   * @param maxLen
   *          The limit of the string.
   * @param bufferLen
   *          The buffer length.
   * @return The length of the trimmed buffer.
   */
  int trimToWordBoundary(char[] buffer, int maxLen, int bufferLen) {
    if (bufferLen > maxLen){
      // A side effect: trimming with a cut marks the description collected, even when called from
      // the String variant for titles.
      collectedDescription = true;
    }
    return TrimUtil.trimToWordBoundary(buffer, maxLen, bufferLen);
  }

  /*(non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#startPrefixMapping(java.lang.String, java.lang.String)
   */
  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    // The namespace URI is marked ignorable and kept out of titles and descriptions; the raw
    // content still holds it.
    rawContent.append(IGNORABLE_MARKER).append(uri).append(IGNORABLE_MARKER);
    addSpaceBreak(rawContent);
  }
  
  /**
   * Used by testing to have a smaller desc length.
   * @param maxDescLengthForTests to set MaxDescLengthForTests.
   */
  public void setMaxDescLengthForTests(int maxDescLengthForTests) {
    this.maxDescLengthForTests = maxDescLengthForTests;
  }

  private String encoding = null;
  private boolean allElementsToFields;
  
  public String getEncoding(){
    return this.encoding;
  }
  
  /**
   * The method is called by the SAX parser, and we set the value of the field
   * #encoding if the locator provides it.
   */
  @Override
  public void setDocumentLocator(Locator locator) {
    // Only the first locator with an encoding is used.
    if ((this.encoding == null) && locator instanceof Locator2 ) {
      this.encoding = ((Locator2)locator).getEncoding();
    }
  }
  
  public void setAllElementsToFields(boolean allElementsToFields) {
    this.allElementsToFields=allElementsToFields;
  }
}
