/*
 * Picks a document creator for each resource and runs it on the input. The constructor fills two
 * maps: file extension to content type, taken from the options or from a built-in default set, and
 * content type to one of four creators (XML, HTML, plain text, PDF), each built once and shared by
 * several content types. buildDocumentsFor first checks the ignore patterns, then finds the
 * content type from the resource properties or the extension, then looks up the creator. Ignored
 * resources, resources with no creator and I/O failures all give a one-element array holding an
 * empty Document instead of an exception.
 */
package ro.dalvetec.textsearch;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

import ro.dalvetec.textsearch.html.HTMLDocumentCreator;
import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.pdf.PDFDocumentCreator;
import ro.dalvetec.textsearch.props.InputSourceWithProperties;
import ro.dalvetec.textsearch.props.ResourceProperties;
import ro.dalvetec.textsearch.txt.PlainTextDocumentCreator;
import ro.dalvetec.textsearch.xml.XMLDocumentCreator;
import ro.dalvetec.textsearch.xml.XMLOptions;

/**
 * Build documents based on some extension. Each object should be used
 * by one thread only, but multiple instances can be used at the same time.
 */
public class DocumentFactory
{
  /**
   * Content type for plain text files.
   */
  private static final String PLAIN_TEXT_CONTENT_TYPE = "text/plain";
  /**
   * Content type for XML files.
   */
  private static final String XML_CONTENT_TYPE = "text/xml";
  /**
   * Content type for HTML files.
   */
  private static final String HTML_CONTENT_TYPE = "text/html";
  /**
   * Content type for reusable DITA topics.
   */
  private static final String DITA_CONTENT_TYPE = "text/dita";
  /**
   * Content type for PDF files.
   */
  private static final String PDF_CONTENT_TYPE = "application/pdf";
  
  
  /**
   * Content type to DocumentCreator map.
   */
  private Map<String,DocumentCreator> ct2dc = new HashMap<String, DocumentCreator>();
  
  /**
   * File extension to contentType map.
   */
  private Map<String,String> ext2ct;
  
  

  /**
   * Constructor
   * @param indexingOptions indexing options
   */
  public DocumentFactory(XMLOptions xmlOptions, IndexingOptions indexingOptions) { 
    // With null ignore patterns the handler ignores nothing.
    this.ignoreHandler = new IgnoreHandler(indexingOptions.getIgnorePatterns());
    //
    // Build mappings from extension to content type.
    //
    HashMap<String, String> map = indexingOptions.getExtToCT();
    if (map != null) {
      // Cloning leaves the options' own map unchanged when "pdf" is added below, and "pdf" always
      // maps to PDF, replacing any entry the caller gave for it.
      ext2ct = (Map<String, String>)map.clone();
      // PDF needs to be added automatically
      ext2ct.put("pdf", PDF_CONTENT_TYPE);
    } else {
      // build default
      ext2ct = new HashMap<String,String>(0);
      // Keys are the text after the last '.' with no dot, and the lookup is case-sensitive, so
      // "A.TXT" gets no content type.
      ext2ct.put("txt",    PLAIN_TEXT_CONTENT_TYPE);
      ext2ct.put("xml",    XML_CONTENT_TYPE);
      ext2ct.put("xhtml",  XML_CONTENT_TYPE);
      ext2ct.put("dita",   DITA_CONTENT_TYPE);
      ext2ct.put("html",   HTML_CONTENT_TYPE);
      ext2ct.put("htm",    HTML_CONTENT_TYPE);
      ext2ct.put("pdf",    PDF_CONTENT_TYPE);
    }
   
    boolean bindAllElementsToFields = indexingOptions.bindAllElementsToFields(); 
    
    // These creators are built once per factory and held for its lifetime, so one factory serves
    // one thread.
    DocumentCreator ptdc = new PlainTextDocumentCreator(indexingOptions.getEncodingForNonXMLFiles(), FieldConstants.DESCRIPTION_FIELD_LENGTH);
    DocumentCreator pdfdc = new PDFDocumentCreator(FieldConstants.DESCRIPTION_FIELD_LENGTH);
    if (!indexingOptions.isXmlAware()){
     logger.debug("Not XML Aware, using skimming mode.");
   }
    // The second argument is the inverse of XML awareness, which selects the skimming mode logged
    // above.
    XMLDocumentCreator xdc = new XMLDocumentCreator(xmlOptions, !indexingOptions.isXmlAware(), 
        bindAllElementsToFields, indexingOptions.getXmlAwareContentSizeLimit());
    HTMLDocumentCreator hdc = new HTMLDocumentCreator(xmlOptions, !indexingOptions.isXmlAware(), 
        bindAllElementsToFields, indexingOptions.getXmlAwareContentSizeLimit());
        
    //
    // Build mappings from content-type to documentCreator
    //
    ct2dc.put(DocumentFactory.XML_CONTENT_TYPE, xdc);
    // A custom extension map may give content types not listed here; those find no creator and are
    // stored as empty documents.
    ct2dc.put("text/wsdl", xdc);
    ct2dc.put("text/xproc", xdc);
    ct2dc.put("text/rng", xdc);
    ct2dc.put("text/sch", xdc);
    ct2dc.put("text/nvdl", xdc);
    
    ct2dc.put("text/batch",ptdc);
    ct2dc.put("text/c",ptdc);
    ct2dc.put("text/cc",ptdc);
    ct2dc.put("text/css",ptdc);
    ct2dc.put("text/dtd",ptdc);
    // HTML goes to its own creator, while xsd and xsl below go to the XML creator like the other
    // markup types.
    ct2dc.put(DocumentFactory.HTML_CONTENT_TYPE,hdc);
    ct2dc.put("text/java",ptdc);
    ct2dc.put("text/javascript",ptdc);
    ct2dc.put("text/json",ptdc);
    ct2dc.put("text/php",ptdc);
    ct2dc.put("text/perl",ptdc);
    ct2dc.put("text/properties",ptdc);
    ct2dc.put("text/python",ptdc);
    ct2dc.put("text/rnc",ptdc);
    ct2dc.put("text/shell",ptdc);
    ct2dc.put("text/sql",ptdc);
    ct2dc.put("text/xquery",ptdc);
    ct2dc.put("text/xsd",xdc);
    ct2dc.put("text/xsl",xdc);

    // DITA is reached through the "dita" extension or through the reusable-topic property.
    ct2dc.put(DITA_CONTENT_TYPE, xdc);
    ct2dc.put(PLAIN_TEXT_CONTENT_TYPE, ptdc);
    ct2dc.put(PDF_CONTENT_TYPE, pdfdc);
  }
  
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(DocumentFactory.class.getName());
  
  /**
   * Ignore handler
   */
  private IgnoreHandler ignoreHandler;
  
  /**
   * Build the document.
   * @param is the InputSource for the document
   * @return the document
   * @throws DocumentCreator.ParseException if document parse failed
   */  
  public Document[] buildDocumentsFor(InputSource is, long contentLength, List<String> tagsAndClassesToIgnore) throws DocumentCreator.ParseException {
    String systemId = is.getSystemId();
    Document[] docs = null;
    // Checked on the raw system id before any parsing, so ignored files are never opened.
    if (ignoreHandler.isIgnored(systemId)) {
      logger.debug("Resource is ignored: {}", systemId);
      docs = new Document[]{new Document()};
      return docs;
    }
    ResourceProperties properties = null;
    // Only this subclass carries properties; any other source is resolved by extension alone.
    if(is instanceof InputSourceWithProperties) {
      properties = ((InputSourceWithProperties)is).getProperties();
    }
    DocumentCreator documentCreator = getDocumentCreator(systemId, properties);
    if (documentCreator == null) {
      // do not index resource
      docs = new Document[]{new Document()};
      return docs;
    }
    try { 
      if (logger.isDebugEnabled()) {
        logger.debug("Using creator {} for {} ", documentCreator, TextSearchURIUtil.maskPasswords(systemId));
      }
      // A ParseException passes up to the caller; only IOException is caught below.
      docs = documentCreator.createDocuments(is, contentLength, tagsAndClassesToIgnore); 
      logger.debug("Parsing complete.");
    } catch (IOException e) {
      // parse failed
      logger.debug("Parsing failed for {} due to {}",
          TextSearchURIUtil.maskPasswords(systemId), e.getMessage());
      // A failed read still yields one empty document, so callers always receive a non-empty
      // array.
      docs = new Document[]{new Document()};
    }
    return docs;
  }
  
  /**
   * Returns null when either the content type or its creator is unknown.
   */
  DocumentCreator getDocumentCreator(String systemId, ResourceProperties properties){
    DocumentCreator documentCreator = null;
    String contentType = getContentType(properties, systemId);
    
    if (contentType != null) {
      documentCreator = ct2dc.get(contentType);
    }
    return documentCreator;
  }
  
  private String getContentType(ResourceProperties properties, String name) {
    String contentType = null;
    // The reusable-topic flag takes precedence over the extension.
    if(properties != null && properties.isReusableTopic()) {
      contentType = DITA_CONTENT_TYPE;
    } else {
      String extension = null;
      // Example: "docs/page.htm" gives "htm" and then text/html; "a.b/file" gives "b/file", which
      // contains '/', so the extension becomes null; "README" has no dot, so the extension is null
      // and, unless a null key is mapped, there is no content type.
      int idx = name.lastIndexOf('.');
      if (idx != -1) {
        extension = name.substring(idx+1);
        if(extension.indexOf('/') != -1) {
          extension = null;
        }
      }
      if(logger.isDebugEnabled()) {
        logger.debug("Detected extension " + extension);
      }
      contentType = ext2ct.get(extension);
    }
    if(logger.isDebugEnabled()){
      logger.debug("Detected content type:  " + contentType);
    }
    return contentType;
  }
  /**
   * Build a document for a plain text file.
   * @param is InputSource
   * @return Lucene Document
   * @throws IOException
   */
  public Document buildPlainTextDocumentFor(InputSource is) throws IOException {
    // Builds a new creator on each call with fixed UTF-8 rather than the options' encoding, passes
    // no content length and no ignore list, and returns only the first document.
    return new PlainTextDocumentCreator("UTF-8", FieldConstants.DESCRIPTION_FIELD_LENGTH).createDocuments(is, -1, null)[0];
  }
}
