/*
 * Turns one XML input into Lucene documents by running a SAX parse that feeds several shredders at
 * once. createDocuments decides whether to skim the input, builds an XMLShredder and a
 * ReviewShredder, and adds a ReusableComponentShredder for reusable topics. It joins them through
 * CompoundDefaultHandler, gets a configured reader from createXMLParser, parses, and collects the
 * shredders' documents with the main one first. ConfigurationProvider picks the shredder
 * configuration from the root element, its namespace, the DTD ids and the system id. The parser
 * and grammarCache fields carry state from one call to the next, and both are set by
 * setXMLOptions, which the constructor calls.
 */
package ro.dalvetec.textsearch.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

import ro.dalvetec.textsearch.DocumentCreator;
import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.dita.DITAShredderConfiguration;
import ro.dalvetec.textsearch.dita.ReusableComponentShredder;
import ro.dalvetec.textsearch.dita.noclass.DITANoClassShredderConfiguration;
import ro.dalvetec.textsearch.docbook4.Docbook4ShredderConfiguration;
import ro.dalvetec.textsearch.docbook5.Docbook5ShredderConfiguration;
import ro.dalvetec.textsearch.heuristic.HeuristicShredderConfiguration;
import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.props.InputSourceWithProperties;
import ro.dalvetec.textsearch.props.ResourceProperties;
import ro.dalvetec.textsearch.xhtml.XHTMLShredderConfiguration;
import ro.dalvetec.textsearch.xsd.XSDShredderConfiguration;
import ro.dalvetec.textsearch.xsl.XSLShredderConfiguration;

/**
 * DocumentCreator implementation for XML files.
 */
public class XMLDocumentCreator implements DocumentCreator {

  /**
   * Passed to toArray only as the element type; toArray allocates a correctly sized array whenever
   * the list is not empty.
   */
  private static final Document[] EMPTY_ARRAY = new Document[]{};

  private static final Logger logger = LoggerFactory.getLogger(XMLDocumentCreator.class.getName());

  /**
   * Ignoring SAX parser error messages.
   */
  private final class SilencedErrorHandler implements ErrorHandler {
    @Override
    public void warning(SAXParseException exception) throws SAXException {
      // Ignore
    }
    /**
     * Returning normally means these handlers never abort a parse themselves; any exception the
     * parser raises on its own still reaches createDocuments.
     */
    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
      // Ignore
    }
    @Override
    public void error(SAXParseException exception) throws SAXException {
      // Ignore
    }
  }

  /**
   * Chooses the shredder configuration from the root element, its namespace and the document type.
   */
  private static final class ConfigurationProvider implements XMLShredderConfigurationProvider {

    /**
     * Each configuration is created once per provider, and the same instance is returned for every
     * document this creator parses.
     */
    private XMLShredderConfiguration docbook5Config = new Docbook5ShredderConfiguration();
    private XMLShredderConfiguration docbook4Config = new Docbook4ShredderConfiguration();
    private XMLShredderConfiguration xslConfig = new XSLShredderConfiguration();
    private XMLShredderConfiguration xsdConfig = new XSDShredderConfiguration();
    private XMLShredderConfiguration htmlConfig = new XHTMLShredderConfiguration();
    private XMLShredderConfiguration ditaClassedConfig = new DITAShredderConfiguration();
    private XMLShredderConfiguration ditaNotClassedConfig = new DITANoClassShredderConfiguration();
    private XMLShredderConfiguration defaultConfig = new HeuristicShredderConfiguration();

    @Override
    public XMLShredderConfiguration getConfiguration(Attributes rootAtts, String rootLocalName, String rootNamespace, 
        String dtdPublicId, String dtdSystemId, String systemId) {
      // The guard skips building the message, including the attribute dump, when debug logging is
      // off.
      if (logger.isDebugEnabled()) {
        logger.debug("Detecting configuration for: \n" +
          "root=" + rootLocalName + "\n" +
          "rootAtts=" + dump(rootAtts) + "\n" +
          "rootNamespace=" + rootNamespace + "\n" +
          "dtdPublicId=" + TextSearchURIUtil.maskPasswords(dtdPublicId) + "\n" +
          "dtdSystemId=" + TextSearchURIUtil.maskPasswords(dtdSystemId) + "\n" +
          "systemId=" + TextSearchURIUtil.maskPasswords(systemId) + "");
      }

      // Checks run in order and the first match wins, with the heuristic default when none match
      // or all inputs are null. For example, a root named html is handled as XHTML whatever its
      // namespace, and a DocBook 5 namespaced root is chosen before any DITA check.
      XMLShredderConfiguration config = defaultConfig;
      if ("html".equals(rootLocalName) || "http://www.w3.org/1999/xhtml".equals(rootNamespace)) {
        config = htmlConfig;
      } else 
      if ("http://www.w3.org/1999/XSL/Transform".equals(rootNamespace)) {
        config = xslConfig;
      } else 
      if ("http://www.w3.org/2001/XMLSchema".equals(rootNamespace)) {
        config = xsdConfig;
      } else
      if ("http://docbook.org/ns/docbook".equals(rootNamespace)) {
        config = docbook5Config;
      } else
      if ((dtdPublicId != null &&
        dtdPublicId.contains("DTD DocBook XML")) ||
        (dtdSystemId != null &&
        dtdSystemId.contains("http://www.docbook.org"))) {
        // DocBook 4 is recognised only by substrings of the DTD public or system id, not by the
        // root element.
        config = docbook4Config;
      } else
      if (rootAtts != null &&
        rootAtts.getValue("ditaarch:DITAArchVersion") != null) {
        // getValue(String) looks the attribute up by qualified name, so the prefix must be exactly
        // ditaarch for this to match.
        config = ditaClassedConfig;
      } else
      if ((dtdPublicId != null
        && dtdPublicId.contains(" DITA ")) ||
        (systemId != null &&
        (systemId.endsWith(".dita") || systemId.endsWith(".ditamap")))) {
        // The public id test needs the spaces around DITA, and the extension test is
        // case-sensitive, so a file ending in .DITA falls through to the default.
        config = ditaNotClassedConfig;
      }

      if (logger.isDebugEnabled()) {
        logger.debug("Using config: {}", config.getClass().getName());
      }

      return config;
    }

    /**
     * Produces "qname=value " pairs, each followed by a space, and an empty string for null or
     * empty attributes.
     */
    private String dump(Attributes atts) {
      StringBuilder builder = new StringBuilder();
      if (atts != null) {
        int length = atts.getLength();
        for (int i = 0; i < length; i++) {
          builder.append(atts.getQName(i)).append("=").append(atts.getValue(i)).append(" ");
        }
      }
      return builder.toString();
    }
  }

  /**
   * The xml reader to used by instances of this class. Can reuse instance or may be configured
   * with grammar cache
   */
  private XMLReader parser;
  
  /**
   * Grammar cache token passed to the parser factory when parsing reusable topics.
   */
  private Object grammarCache;
  
  private XMLOptions xmlOptions;

  private XMLShredderConfigurationProvider shredderConfigurationProvider;

  /**
   * -1 means no override; any other value replaces the default description length and is passed to
   * the shredder.
   */
  private int maxDescLengthForTests = -1;

  /**
   * Gives every external entity empty content while keeping the requested system id; it is
   * installed only when the options disable entity resolution.
   */
  private EntityResolver fakeEntityResolver;

  /**
   * When true, every document that is not a reusable topic is skimmed, whatever its size.
   */
  private final boolean isSkimmingMode;

  private final boolean allElementsToFields;

  /**
   * Content length above which a document is skimmed; -1 turns the size check off.
   */
  private final int xmlAwareContentSizeLimit;

  public XMLDocumentCreator(XMLOptions xmlOptions) {
    // No skimming mode, no element fields, and no size limit.
    this(xmlOptions, false, false, -1);
  }

  public XMLDocumentCreator(XMLOptions xmlOptions, boolean isSkimmingMode, boolean allElementsToFields, int xmlAwareContentSizeLimit) {
    this.isSkimmingMode = isSkimmingMode;
    this.allElementsToFields = allElementsToFields;
    this.xmlAwareContentSizeLimit = xmlAwareContentSizeLimit;

    this.shredderConfigurationProvider  = new ConfigurationProvider();
    fakeEntityResolver = new EntityResolver() {
      @Override
      public InputSource resolveEntity(String publicId, String systemId)
          throws SAXException, IOException {
        InputSource is = new InputSource(new StringReader(""));
        is.setSystemId(systemId);
        return is;
      }
    };

    // Creates the first reader, which stays in use when the options ask for reuse.
    setXMLOptions(xmlOptions);
  }

  protected void setXMLOptions(XMLOptions xmlOptions){
    parser = xmlOptions.getXmlParserFactory().newXMLReader();
    // Clearing the token means the next reusable topic asks the new factory for a cache starting
    // from null.
    this.grammarCache = null;
    this.xmlOptions = xmlOptions;
  }

  public final Document[] createDocuments(InputSource source) throws IOException, ParseException {
    // With a length of -1 the size limit never applies, and with a null list no elements are
    // filtered.
    return createDocuments(source, -1, null);
  }

  @Override
  public Document[] createDocuments(InputSource source, long contentLength, List<String> tagsAndClassesToIgnore) throws IOException, ParseException {
    // Reusable topics are never skimmed.
    boolean isReusableTopic = isReusableTopic(source);

    // A negative contentLength never exceeds a non-negative limit, so an unknown length is never
    // skimmed because of size.
    boolean shouldSkim = !isReusableTopic && (isSkimmingMode || isOutsideXMLSizeLimit(contentLength));
    logger.debug("Should Skim: {} {} xlimit {}", shouldSkim, contentLength, xmlAwareContentSizeLimit);

    List<Document> ret = new ArrayList<Document>(2);

    try {
      // A new shredder is built for every call, so no document state carries over between inputs.
      XMLShredder shredder = new XMLShredder(shredderConfigurationProvider, source.getSystemId(), shouldSkim);
      shredder.setAllElementsToFields(allElementsToFields);
      if (maxDescLengthForTests != -1) {
        shredder.setMaxDescLengthForTests(maxDescLengthForTests);
      }

      ReviewShredder reviewShredder = new ReviewShredder(getDescriptionMaxLength());

      CompoundDefaultHandler compoundHandler = new CompoundDefaultHandler(shredder, reviewShredder);

      ReusableComponentShredder reusableShredder = new ReusableComponentShredder();
      if(isReusableTopic){
        // Wrapping the existing compound handler adds the reusable shredder as a further receiver
        // of the same events.
        compoundHandler = new CompoundDefaultHandler(compoundHandler, reusableShredder);
      }

      XMLReader parser2use = createXMLParser(tagsAndClassesToIgnore, isReusableTopic, shredder, compoundHandler);

      try {
        parser2use.parse(source);
      } catch (XMLShredder.SkimmingEndedException ex) {
        if (logger.isDebugEnabled()) {
          logger.debug("Stopped by skimming exception.");
        }
        if (!shouldSkim) {
          throw ex; // rethrow if not skimming
        }
      } catch (SAXException ex) {
        if (logger.isDebugEnabled()) {
          logger.debug("Stopped by sax exception.");
        }
        if (!shouldSkim) {
          throw ex; // rethrow if not skimming
        }
      }

      // The main document is always the first element of the result.
      Document doc = shredder.getLuceneDocument();
      ret.add(doc);

      // A skimmed parse may have ended early, so only the main document is returned.
      if (!shouldSkim) {
        ret.addAll(reviewShredder.getLuceneDocuments());
        ret.addAll(reusableShredder.getLuceneDocuments());
      }
    } catch (SAXException e) {
      // This also wraps SAXNotRecognizedException and SAXNotSupportedException thrown while
      // setting reader properties; IOException from parse passes through unchanged.
      throw new ParseException(e);
    }
    
    return ret.toArray(EMPTY_ARRAY);
  }

  private boolean isOutsideXMLSizeLimit(long contentLength) {
    // With a limit of 1000, a length of 1500 gives true and a length of 1000 gives false; with a
    // limit of -1 the result is always false.
    return contentLength > xmlAwareContentSizeLimit && xmlAwareContentSizeLimit > -1;
  }

  private int getDescriptionMaxLength() {
    // -1 means no test override, so the shared description length applies.
    return maxDescLengthForTests != -1 ? maxDescLengthForTests : FieldConstants.DESCRIPTION_FIELD_LENGTH;
  }

  private XMLReader createXMLParser(List<String> tagsAndClassesToIgnore,
      boolean isReusableTopic, XMLShredder shredder,
      CompoundDefaultHandler compoundHandler) throws SAXNotRecognizedException,
      SAXNotSupportedException {
    XMLReader parser2use;
    // Reusable topics always get a new reader from the factory. The returned token is stored so
    // that later reusable topics pass the same cache back; the first call passes null.
    if (isReusableTopic) {
      // Use the parser with the pooled grammars.
      XMLReaderBundle readerBundle = xmlOptions.getXmlParserFactory().newXMLReaderWithGrammarCache(grammarCache);
      grammarCache = readerBundle.getGrammarCache();
      parser2use = readerBundle.getXmlReader();
    } else {

      // Without reuse, a new reader replaces the field on every call. With reuse, the same reader
      // is reconfigured below, so its handlers replace those from the previous call.
      if (!xmlOptions.getReuseParser()) {
        parser = xmlOptions.getXmlParserFactory().newXMLReader();
      }
      parser2use = parser;
    }
    // Otherwise the reader keeps whatever entity resolver its factory gave it.
    if(xmlOptions.isDisableEntityResolver()){
      parser2use.setEntityResolver(fakeEntityResolver);
    }
    parser2use.setErrorHandler(new SilencedErrorHandler());

    if(tagsAndClassesToIgnore == null || tagsAndClassesToIgnore.isEmpty()){
      parser2use.setContentHandler(compoundHandler);
      // With no ignore list, the shredder receives lexical events directly while the compound
      // handler receives content events.
      parser2use.setProperty("http://xml.org/sax/properties/lexical-handler", shredder);
    }else{
      ElementsFilter elementsFilter = new ElementsFilter(compoundHandler, shredder, tagsAndClassesToIgnore );
      parser2use.setContentHandler(elementsFilter);
      // The filter stands in front of both content and lexical events, so it sees each event
      // before the handlers behind it.
      parser2use.setProperty("http://xml.org/sax/properties/lexical-handler", elementsFilter);
    }
    return parser2use;
  }

  private boolean isReusableTopic(InputSource source) {
    // Returns false for a plain InputSource or when no properties are attached.
    boolean isReusableTopic = false;
    if(source instanceof InputSourceWithProperties){
      ResourceProperties properties = ((InputSourceWithProperties)source).getProperties();
      if(properties != null){
        isReusableTopic = properties.isReusableTopic();
      }
    }
    return isReusableTopic;
  }

  public void setMaxDescLengthForTests(int maxDescLengthForTests) {
    // Setting -1 restores the default description length.
    this.maxDescLengthForTests = maxDescLengthForTests;
  }
}
