/*
 * SAX handler that builds one Lucene document for each non-topic element carrying both a class and
 * an id. A stack of context entries mirrors the open elements: start tags push and end tags pop.
 * Character data and space breaks go to every open component on the stack. When a component
 * closes, its text and path become its searchable fields and a description. Documents are gathered
 * in start-tag order and are read with getLuceneDocuments after parsing.
 */
package ro.dalvetec.textsearch.dita;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexableField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.fields.TextWithTermVectorsAndPositionsField;
import ro.dalvetec.textsearch.util.Normalizer;
import ro.dalvetec.textsearch.util.TrimUtil;

/**
 * XML shredder that shreds XML documents to index reusable components.
 */
public class ReusableComponentShredder  extends DefaultHandler {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(ReusableComponentShredder.class.getName());
  /**
   * Created lazily on first use and then reused for the rest of the parse.
   */
  private Normalizer normalizer;
  
    /**
     * One entry per open element; only component elements carry a document under construction, and
     * topic entries supply the id used in component paths.
     */
    private static final class ContextElement {
    private String id;
    private boolean isTopic;
    private UnderConstructionDocument underConstructionDocument;
    public ContextElement(String id, boolean isTopic, Document doc){
      this.id = id;
      this.isTopic = isTopic;
      if(doc != null){
        underConstructionDocument = new UnderConstructionDocument(doc);
      }
    }
  }

  /**
   * Pairs a component's Lucene document with the text accumulated while the component element is
   * open.
   */
  private static final class UnderConstructionDocument {
    private Document doc;
    private StringBuilder buff;

    public UnderConstructionDocument(Document doc) {
      this.doc = doc;
    }

    public void addText(char[] ch, int start, int length) {
      if (buff == null) {
        buff = new StringBuilder(length);
      }
      buff.append(ch, start, length);
    }

    /**
     * Adds one separator only when the buffer already ends in a non-space character, so element
     * boundaries yield no leading or doubled spaces.
     */
    public void addSpace() {
      if (buff == null) {
        buff = new StringBuilder();
      }
      if (buff.length() > 0) {
        if (buff.charAt(buff.length() - 1) != ' ') {
          buff.append(' ');
        }
      }
    }

    public Document getDocument() {
      return doc;
    }

    public String getText() {
      String txt;
      if (buff == null) {
        txt = "";
      } else {
        txt = buff.toString();
      }
      return txt;
    }
  }

  /**
   * The head of this deque is the innermost open element, because push adds at the front and
   * iteration starts there.
   */
  private final Deque<ContextElement> contextStack = new LinkedList<ContextElement>();
  private final List<Document> documents = new ArrayList<Document>();

  private String extractDescription(String text) {
    if (normalizer == null) {
      normalizer = new Normalizer();
    }
    return TrimUtil.extractDescription(normalizer, text, FieldConstants.DESCRIPTION_FIELD_LENGTH);
  }

  @Override
  public void startElement(String uri, String localName, String qName,
    Attributes attributes) throws SAXException {
    // Every non-topic element with a class and an id is a reusable component.
    String cls = attributes.getValue("class");
    boolean isTopic = cls != null && cls.contains(" topic/topic ");
    String id = attributes.getValue("id");
    Document doc = null;
    // Topic elements are excluded because they act as path roots; elements missing either class or
    // id get no document.
    if (! isTopic && cls != null && id != null) {
      doc = new Document();
      documents.add(doc);
      doc.add(new StringField("__reusable__", "true", Field.Store.NO));
      doc.add(new StringField("__reusable_class__", cls, Field.Store.YES));
      doc.add(new StringField("__reusable_name__", qName, Field.Store.YES));
      String topicID = getParentTopicID();
      // Example: element id p1 inside topic t1 gives path t1/p1; with no enclosing topic, the null
      // id is concatenated as the text null.
      String path = topicID + '/' + id;
      doc.add(new TextField("__reusable_path__", path, Field.Store.YES));
      if (logger.isDebugEnabled()) {
        logger.debug("Reusable component: @class: " + cls + ", qname: " + qName + ", path " + path);
      }
    }
    // Runs before the push, so only ancestor components get a separator and the new element's own
    // buffer does not.
    addSpaceBreak();
    contextStack.push(new ContextElement(id, isTopic, doc));
  }

  private String getParentTopicID() {
    String topicID = null;
    // Walks from the innermost element outward, so the nearest enclosing topic wins.
    for (Iterator<ContextElement> iter = contextStack.iterator(); iter.hasNext();) {
      ContextElement ce = iter.next();
      if (ce.isTopic) {
        topicID = ce.id;
        break;
      }
    }
    return topicID;
  }

  @Override
  public void endElement(String uri, String localName, String qName)
    throws SAXException {
    // Popping first means the space break at the end reaches only the ancestors that are still
    // open.
    ContextElement element = contextStack.pop();
    UnderConstructionDocument ucd = element.underConstructionDocument;
    if (ucd != null) {
      Document document = ucd.getDocument();
      
      IndexableField field = document.getField("__reusable_path__");
      
      String text = ucd.getText();
      // Also append paths to the text field of the document
      StringBuilder rawText = new StringBuilder(text);
      // The path is appended after the text so its segments are searchable, while the description
      // below uses the element text alone.
      if(field != null){
        String stringValue = field.stringValue();
        if(stringValue != null && !stringValue.isEmpty()) {
          rawText.append(" ");
          rawText.append(stringValue);
        }
      }
      
      String value = rawText.toString();
      document.add(new TextField("__text__", value, Field.Store.NO));
      document.add(new TextWithTermVectorsAndPositionsField("__completion_terms__", value));

      if (normalizer == null) {
        normalizer = new Normalizer();
      }
      
      document.add(new StringField("__reusable_description__", extractDescription(text), Field.Store.YES));
    }
    addSpaceBreak();
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Example: when component a contains component b, characters inside b are appended to both a
    // and b.
    for (Iterator<ContextElement> iter = contextStack.iterator(); iter.hasNext();) {
      ContextElement ce = iter.next();
      if (ce.underConstructionDocument != null) {
        ce.underConstructionDocument.addText(ch, start, length);
      }
    }
  }

  private void addSpaceBreak() {
    for (Iterator<ContextElement> iter = contextStack.iterator(); iter.hasNext();) {
      ContextElement ce = iter.next();
      if (ce.underConstructionDocument != null) {
        ce.underConstructionDocument.addSpace();
      }
    }
  }

  /**
   * Returns the internal list itself, which keeps growing if this handler parses further input.
   */
  public List<Document> getLuceneDocuments(){
    return documents;
  }
}
