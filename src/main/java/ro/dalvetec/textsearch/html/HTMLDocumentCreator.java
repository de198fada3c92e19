package ro.dalvetec.textsearch.html;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.lucene.document.Document;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleXmlSerializer;
import org.htmlcleaner.TagNode;
import org.xml.sax.InputSource;

import ro.dalvetec.textsearch.DocumentCreator;
import ro.dalvetec.textsearch.xml.XMLDocumentCreator;
import ro.dalvetec.textsearch.xml.XMLOptions;

/**
 * HTML Document Creator. Documents are created in the same way as for {@link XMLDocumentCreator}.
 */
public class HTMLDocumentCreator extends XMLDocumentCreator {
  
  /**
   * HTML convert properties.
   */
  private CleanerProperties cleanerProps;
  
  /**
   * Constructor.
   * 
   * @param xmlOptions XML Options 
   */
  public HTMLDocumentCreator(XMLOptions xmlOptions) {
    this(xmlOptions, false, false, -1);
  }
  
  /**
   * Constructor.
   * 
   * @param xmlOptions XML options
   * @param isSkimmingMode True if in skimming mode.
   * @param bindAllElementsToFields True to bind all elements to a field with the same name.
   * @param xmlAwareContentSizeLimit Limit the size of the text moved into the __text__ field.
   *  (number of chars)
   */
  public HTMLDocumentCreator(
          XMLOptions xmlOptions, 
          boolean isSkimmingMode,
          boolean bindAllElementsToFields,
          int xmlAwareContentSizeLimit
          ) {
    super(xmlOptions, isSkimmingMode, bindAllElementsToFields, xmlAwareContentSizeLimit);
    
    // These properties are shared by cleaning and serialization, so the XML written out follows
    // the same settings that were used to parse the HTML.
    cleanerProps = new CleanerProperties();
    cleanerProps.setTransResCharsToNCR(true);
    cleanerProps.setKeepWhitespaceAndCommentsInHead(true);
    cleanerProps.setAdvancedXmlEscape(true);
    cleanerProps.setRecognizeUnicodeChars(false);
    // The doctype and the <? and <! constructs are kept rather than dropped.
    cleanerProps.setOmitDoctypeDeclaration(false);
    cleanerProps.setIgnoreQuestAndExclam(false);
  }
  
  /* (non-Javadoc)
   * @see ro.dalvetec.textsearch.DocumentCreator
   * #createDocuments(org.xml.sax.InputSource, long, java.util.List)
   */
  @Override
  public Document[] createDocuments(
          InputSource source, 
          long contentLength,
          List<String> tagsAndClassesToIgnore)  
                  throws IOException, DocumentCreator.ParseException {
    // Transform the HTML to a well formed XML
    return super.createDocuments(
            makeWellFormed(source), contentLength, tagsAndClassesToIgnore);
  }

  /**
   * Transforms the source HTML to XML (well formed).
   * 
   * @param source The source document InputSource object.
   * 
   * @throws IOException If the source cannot be read.
   */
  private InputSource makeWellFormed(InputSource source) throws IOException {
    // A new cleaner is built on each call. Only the properties object is shared between calls.
    HtmlCleaner htmlCleaner = new HtmlCleaner(cleanerProps);
    
    TagNode tagNode = null;
    // When both streams are set, the byte stream wins, read in the source's encoding if it declares
    // one. A source with neither stream is rejected.
    if (source.getByteStream() != null) {
      tagNode = htmlCleaner.clean(source.getByteStream(),
          source.getEncoding() != null ? source.getEncoding() : cleanerProps.getCharset());
    } else if (source.getCharacterStream() != null) {
      tagNode = htmlCleaner.clean(source.getCharacterStream());
    } else {
      throw new IOException("Incomplete source, no reader or input stream for " + source.getSystemId());
    }

    // The whole cleaned document is held in memory as UTF-8 bytes.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    new SimpleXmlSerializer(cleanerProps).writeToStream(tagNode, baos, StandardCharsets.UTF_8.name());
    baos.flush();
    // Only the system id is carried over, so relative references still resolve against the
    // original location. The encoding and public id of the source are not copied.
    InputSource wfInputSource = new InputSource(source.getSystemId());
    wfInputSource.setByteStream(new ByteArrayInputStream(baos.toByteArray()));
    return wfInputSource;
  }
}
