/*
 * Sits between a SAX parser and two downstream handlers, passing content and lexical events
 * through except those inside elements rejected by the tag and class rules. startElement pushes
 * one state per element and endElement pops one, so the stack depth follows the element nesting.
 * Once an element is ignored, each of its descendants is pushed as IGNORING too, which drops the
 * whole subtree. Suppressed callbacks look only at the top of the stack, while DTD events always
 * pass.
 */
package ro.dalvetec.textsearch.xml;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Offers filtering capabilities for Elements(starting - ending normal elements or cdata) 
 * according to tag and class name.
 *
 */
public class ElementsFilter implements LexicalHandler, ContentHandler {

  /**
   * States of the opened elements, kept on a stack.
   *
   */
  private enum State {
    NORMAL, IGNORING;
  }

  /**
   * States stack.
   */
  protected final Deque<State> statesStack = new LinkedList<State>();

  /**
   * The lexical handler to delegate events to.
   */
  private LexicalHandler delegateLexicalHandler;

  /**
   * The content handler to delegate events to.
   */
  private ContentHandler delegateContentHandler;

  /**
   * Filter rules validator based on tag & class.
   */
  private FilterRules filterRules;

  /**
   * Constructor.
   * 
   * @param delegateContentHandler The content handler to delegate events to. 
   * @param delegateLexicalHandler The lexical handler to delegate events to. 
   * @param tagsAndClassesToIgnore Filter configuration.
   */
  public ElementsFilter(ContentHandler delegateContentHandler, 
      LexicalHandler delegateLexicalHandler, List<String> tagsAndClassesToIgnore) {
    // Both delegates are required, since forwarded events are called on them without null checks.
    this.delegateLexicalHandler = delegateLexicalHandler;
    this.delegateContentHandler = delegateContentHandler;
    this.filterRules = new FilterRules(tagsAndClassesToIgnore);
  }

  /**
   * The check runs before the pop, so an ignored element's own end tag is dropped to match its
   * dropped start tag. For example, with rule "b.x" and <a><b class="x">t</b>u</a>: a is pushed
   * NORMAL, b IGNORING, "t" and </b> are dropped, then the pop exposes a's state and "u" passes.
   */
  public void endElement(String namespaceURI, String localName, String qName)
      throws SAXException {
    if (!isInIgnorableContext()) {
      delegateContentHandler.endElement(namespaceURI, localName, qName);
    }
    // removeLast on an empty LinkedList throws NoSuchElementException, so an end event without a
    // matching start fails here.
    statesStack.removeLast();
  }

  public void startElement(String namespaceURI, String localName, String qName,
      Attributes atts) throws SAXException {
    // getValue returns null when the element has no class attribute, and the rules then match on
    // the tag name alone.
    String classNameValue = atts.getValue("class");
    State state = State.NORMAL; // default state
    // A matching rule or an ignored parent is enough to make this element IGNORING, whichever
    // holds.
    if (filterRules.shouldIgnore(localName, classNameValue) || isInIgnorableContext()) {
      state = State.IGNORING;
    } else {
      delegateContentHandler.startElement(namespaceURI, localName, qName, atts);
    }
    // A state is pushed for every element, ignored or not, so each endElement has exactly one
    // entry to pop.
    statesStack.addLast(state);
  }

  private boolean isInIgnorableContext() {
    // peekLast returns null on an empty stack, which is not IGNORING, so events outside the root
    // element are forwarded.
    return State.IGNORING == statesStack.peekLast();
  }

  /**
   * SAX reports a prefix mapping before its element's startElement, so this check sees the
   * parent's state rather than the declaring element's.
   */
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    if (!isInIgnorableContext()) {
      delegateContentHandler.startPrefixMapping(prefix, uri);
    }
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    if (!isInIgnorableContext()) {
      delegateContentHandler.characters(ch, start, length);
    }
  }

  public void ignorableWhitespace(char[] ch, int start, int length)
      throws SAXException {
    if (!isInIgnorableContext()) {
      delegateContentHandler.ignorableWhitespace(ch, start, length);
    }
  }

  public void skippedEntity(String name) throws SAXException {
    if (!isInIgnorableContext()) {
      delegateContentHandler.skippedEntity(name);
    }
  }

  /**
   * DTD events are forwarded without any state check.
   */
  public void startDTD(String name, String publicId, String systemId)
      throws SAXException {
    delegateLexicalHandler.startDTD(name, publicId, systemId);
  }

  public void endDTD() throws SAXException {
    delegateLexicalHandler.endDTD();
  }

  public void startEntity(String name) throws SAXException {
    if (!isInIgnorableContext()) {
      delegateLexicalHandler.startEntity(name);
    }
  }

  public void endEntity(String name) throws SAXException {
    if (!isInIgnorableContext()) {
      delegateLexicalHandler.endEntity(name);
    }
  }

  public void startCDATA() throws SAXException {
    if (!isInIgnorableContext()) {
      delegateLexicalHandler.startCDATA();
    }
  }

  public void endCDATA() throws SAXException {
    if (!isInIgnorableContext()) {
      delegateLexicalHandler.endCDATA();
    }
  }

  public void comment(char[] ch, int start, int length) throws SAXException {
    if (!isInIgnorableContext()) {
      delegateLexicalHandler.comment(ch, start, length);
    }
  }

  /**
   * The locator arrives before any element starts, so the stack is empty then and the check
   * passes.
   */
  public void setDocumentLocator(Locator locator) {
    if (!isInIgnorableContext()) {
      delegateContentHandler.setDocumentLocator(locator);
    }
  }

  public void startDocument() throws SAXException {
    if (!isInIgnorableContext()) {
      delegateContentHandler.startDocument();
    }
  }

  public void endDocument() throws SAXException {
    if (!isInIgnorableContext()) {
      delegateContentHandler.endDocument();
    }
  }

  /**
   * End mappings follow endElement, after the pop, so again the parent's state decides.
   */
  public void endPrefixMapping(String prefix) throws SAXException {
    if (!isInIgnorableContext()) {
      delegateContentHandler.endPrefixMapping(prefix);
    }
  }

  public void processingInstruction(String target, String data)
      throws SAXException {
    if (!isInIgnorableContext()) {
      delegateContentHandler.processingInstruction(target, data);
    }
  }

}
