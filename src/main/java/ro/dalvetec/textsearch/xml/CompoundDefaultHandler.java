/*
 * Fans each SAX callback out to two handlers, always calling the first and then the second, so
 * that one parse feeds both. An exception from the first delegate ends the callback before the
 * second delegate sees the event. Entity resolution works differently: the two delegates are
 * consulted in turn instead of both being called. The handler holds no state of its own beyond the
 * two delegate references.
 */
package ro.dalvetec.textsearch.xml;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class CompoundDefaultHandler extends DefaultHandler {
  private DefaultHandler delegate1;
  private DefaultHandler delegate2;

  /**
   * Neither argument is checked, so a null delegate causes a NullPointerException at the first
   * event forwarded to it.
   */
  public CompoundDefaultHandler(DefaultHandler delegate1, DefaultHandler delegate2) {
    this.delegate1 = delegate1;
    this.delegate2 = delegate2;
  }

  public void warning(SAXParseException exception) throws SAXException {
    delegate1.warning(exception);
    delegate2.warning(exception);
  }

  public void error(SAXParseException exception) throws SAXException {
    delegate1.error(exception);
    delegate2.error(exception);
  }

  /**
   * DefaultHandler's own fatalError rethrows the exception, so if the first delegate keeps that
   * behaviour, the second delegate never receives fatal errors.
   */
  public void fatalError(SAXParseException exception) throws SAXException {
    delegate1.fatalError(exception);
    delegate2.fatalError(exception);
  }

  /**
   * Both delegates get the same Locator object, so their position reports follow the same parse.
   */
  public void setDocumentLocator(Locator locator) {
    delegate1.setDocumentLocator(locator);
    delegate2.setDocumentLocator(locator);
  }

  public void startDocument() throws SAXException {
    delegate1.startDocument();
    delegate2.startDocument();
  }

  public void endDocument() throws SAXException {
    delegate1.endDocument();
    delegate2.endDocument();
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    delegate1.startPrefixMapping(prefix, uri);
    delegate2.startPrefixMapping(prefix, uri);
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    delegate1.endPrefixMapping(prefix);
    delegate2.endPrefixMapping(prefix);
  }

  /**
   * The same Attributes instance is handed to both delegates within this one callback, so each
   * reads it while it is still valid.
   */
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    delegate1.startElement(uri, localName, qName, atts);
    delegate2.startElement(uri, localName, qName, atts);
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    delegate1.endElement(uri, localName, qName);
    delegate2.endElement(uri, localName, qName);
  }

  /**
   * The chars are passed on as the same array window, so both delegates see identical text for
   * each chunk.
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    delegate1.characters(ch, start, length);
    delegate2.characters(ch, start, length);
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    delegate1.ignorableWhitespace(ch, start, length);
    delegate2.ignorableWhitespace(ch, start, length);
  }

  public void processingInstruction(String target, String data) throws SAXException {
    delegate1.processingInstruction(target, data);
    delegate2.processingInstruction(target, data);
  }

  public void skippedEntity(String name) throws SAXException {
    delegate1.skippedEntity(name);
    delegate2.skippedEntity(name);
  }

  public void notationDecl(String name, String publicId, String systemId) throws SAXException {
    delegate1.notationDecl(name, publicId, systemId);
    delegate2.notationDecl(name, publicId, systemId);
  }

  public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
    delegate1.unparsedEntityDecl(name, publicId, systemId, notationName);
    delegate2.unparsedEntityDecl(name, publicId, systemId, notationName);
  }

  public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
    // The second delegate is asked only if the first one could not resolve the entity.
    InputSource is = delegate1.resolveEntity(publicId, systemId);
    if (is == null) {
      is = delegate2.resolveEntity(publicId, systemId);
    }
    // A null result means neither delegate resolved the entity, and the SAX parser then opens the
    // system id itself.
    return is;
  }

}
