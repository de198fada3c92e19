/*
 * Turns review markup carried in processing instructions into Lucene documents. Every instruction
 * whose target starts with "oxy_" has its key="value" pairs parsed into fields. Delete marks
 * become finished documents at once. Comment, insert and content-highlight starts stay open and
 * collect all character data until an end instruction of the same type and mid closes them and
 * adds the collected text. Each review start takes the next relative position, and
 * getLuceneDocuments returns the finished documents.
 */
package ro.dalvetec.textsearch.xml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.util.Normalizer;
import ro.dalvetec.textsearch.util.TextSearchEqualer;
import ro.dalvetec.textsearch.util.TrimUtil;

/**
 * Creates lucene documents for each review found in the document. 
 *
 */
public class ReviewShredder extends DefaultHandler { 

  /**
   * Lets an end instruction find its open start; endCollecting removes it from the documents it
   * finishes.
   */
  private static final String REVIEW_ID = "__mid__";

  /**
   * The trailing Z expects a numeric zone offset such as +0200 after the time.
   */
  public static final String TIMESTAMP_FORMAT = "yyyyMMdd'T'HHmmssZ";
  
  /**
   * Pattern for the key value attributes.
   */
  private Pattern kvPattern;

  private static final Logger logger = LoggerFactory
      .getLogger(ReviewShredder.class.getName());

  /**
   * Returned when no review was found, so callers never get null.
   */
  private static final List<Document> EMPTY_DOCS = new ArrayList<Document>(0);

  /**
   * Created on first use and kept per instance, since SimpleDateFormat holds parsing state.
   */
  private SimpleDateFormat dateFormat;

  private List<Document> documents;

  /**
   * Pairs an open review document with the character data gathered while it is open.
   */
  private static final class UnderConstructionDocument {
    private Document doc;

    private StringBuilder buff;


    public UnderConstructionDocument(Document doc) {
      super();
      this.doc = doc;
    }

    /**
     * The buffer is created on the first chunk, sized to that chunk.
     */
    public void addText(char[] ch, int start, int length) {
      if (buff == null) {
        buff = new StringBuilder(length);
      }
      buff.append(ch, start, length);
    }

    public Document getDocument() {
      return doc;
    }

    /**
     * A review that received no characters yields an empty string.
     */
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
   * Open reviews may overlap, and each one receives every character chunk reported while it is
   * open.
   */
  private List<UnderConstructionDocument> underConstructionList =
      new ArrayList<UnderConstructionDocument>();

  /**
   * Starts at 0 and advances on each delete, highlight, comment or insert start, so for example a
   * delete, then a comment start, then an insert start get 0, 1 and 2.
   */
  private int relativePosition;

  private Normalizer normalizer;

  private int descriptionMaxLength;

  @Override
  public void processingInstruction(String target, String data)
      throws SAXException {
    // Instructions with other targets are ignored entirely.
    if (target.startsWith("oxy_")) {
      if (kvPattern == null) {
        // Matches a word key, an equals sign and a double-quoted value without quotes, so the data
        // type="oxy_content_highlight" mid="7" yields the pairs (type, oxy_content_highlight) and
        // (mid, 7).
        kvPattern = Pattern.compile("\\b(\\w*?)=\"([^\"]*?)\"");
      }
      
      Document doc = new Document();
      if (documents == null) {
        documents = new ArrayList<Document>();
      }
      boolean isHighlight = false;
      String mid = null;
      Matcher matcher = kvPattern.matcher(data);
      while (!matcher.hitEnd() && matcher.find()) {
        String key = matcher.group(1);
        String value = matcher.group(2);
        if ("mid".equals(key)) {
          mid = value;
          doc.add(new StringField(REVIEW_ID, mid, Field.Store.YES));
        }
        if ("color".equals(key)) {
          doc.add(new StringField("__review_highlight_color__", value, Field.Store.YES));
        }
        if ("type".equals(key)) {
          // Only content highlights are kept; a custom start of any other type adds no document.
          if ("oxy_content_highlight".equals(value)) {
            isHighlight = true;
          }
        }
        if ("author".equals(key)) {
          // Author values are stored lower-cased in an untokenized field, so exact-match queries
          // must be lower-case too.
          doc.add(new StringField("__review_author__", value.toLowerCase(), Field.Store.YES));
        }
        if ("content".equals(key)) {
          // Both content and comment feed the same unstored searchable field, while each keeps its
          // own stored description.
          String unescaped = unescape(value);
          doc.add(new TextField("__review_content__", unescaped, Field.Store.NO));
          doc.add(new StringField("__review_description_content__", 
              extractDescription(unescaped), Field.Store.YES));
        }
        if ("comment".equals(key)) {
          String unescaped = unescape(value);
          doc.add(new TextField("__review_content__", unescaped, Field.Store.NO));
          doc.add(new StringField("__review_description_comment__",
              extractDescription(unescaped), Field.Store.YES));
        }
        if ("timestamp".equals(key)) {
          try {
            if (dateFormat == null) {
              dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
            }
            Date date = dateFormat.parse(value);
            // The same field name carries a point for range queries and a stored value for reading
            // back the milliseconds.
            doc.add(new LongPoint("__review_timestamp__", date.getTime()));
            doc.add(new StoredField("__review_timestamp__", date.getTime()));
          } catch (ParseException e) {
            // A value that does not parse leaves the document without a timestamp; it is logged at
            // warn level only when debug is enabled.
            if (logger.isDebugEnabled()) {
              logger.warn("Unparsable date :" + value + " when using the format '"
                  + TIMESTAMP_FORMAT + "'", new Exception());
            }
          }
        }
      }
      // A delete has no end instruction, so it is finished here.
      if ("oxy_delete".equals(target)) {
        doc.add(new StringField("__review_type__", "delete", Field.Store.YES));
        doc.add(new IntPoint("__review_relative_position__", relativePosition));
        doc.add(new StoredField("__review_relative_position__", relativePosition));
        relativePosition++;
        documents.add(doc);
      } else if ("oxy_custom_start".equals(target)) {
        // content_highlight
        if (isHighlight) {
          doc.add(new StringField("__review_type__", "highlight", Field.Store.YES));
          doc.add(new IntPoint("__review_relative_position__", relativePosition));
          doc.add(new StoredField("__review_relative_position__", relativePosition));
          relativePosition++;
          UnderConstructionDocument udc = new UnderConstructionDocument(doc);
          underConstructionList.add(udc);
        }

      } else if ("oxy_custom_end".equals(target)) {
        // The end instruction's own mid selects the open review to close, and the document built
        // for the end instruction itself is discarded.
        endCollecting("highlight", mid);
      } else if ("oxy_comment_start".equals(target)) {
        doc.add(new StringField("__review_type__", "comment", Field.Store.YES));
        doc.add(new IntPoint("__review_relative_position__", relativePosition));
        doc.add(new StoredField("__review_relative_position__", relativePosition));
        relativePosition++;
        UnderConstructionDocument udc = new UnderConstructionDocument(doc);
        underConstructionList.add(udc);
      } else if ("oxy_comment_end".equals(target)) {
        endCollecting("comment", mid);
      } else if ("oxy_insert_start".equals(target)) {
        doc.add(new StringField("__review_type__", "insert", Field.Store.YES));
        doc.add(new IntPoint("__review_relative_position__", relativePosition));
        doc.add(new StoredField("__review_relative_position__", relativePosition));
        relativePosition++;
        UnderConstructionDocument udc = new UnderConstructionDocument(doc);
        underConstructionList.add(udc);
      } else if ("oxy_insert_end".equals(target)) {
        endCollecting("insert", mid);
      }
    }
  }



  /**
   * Descriptions built from review text are cut to this length.
   */
  public ReviewShredder(int descriptionMaxLength) {
    this.descriptionMaxLength = descriptionMaxLength;
  }

  /**
   * The normalizer is created on first use and then reused.
   */
  private String extractDescription(String text) {
    if (normalizer == null) {
      normalizer = new Normalizer();
    }
    return TrimUtil.extractDescription(normalizer, text, descriptionMaxLength);
  }

  /**
   * Scans all open reviews and closes every one whose type and mid match, removing each from the
   * open list.
   */
  private void endCollecting(String reviewType, String mid) {
    if (underConstructionList != null) {
      Iterator<UnderConstructionDocument> iterator = underConstructionList.iterator();
      while (iterator.hasNext()) {
        UnderConstructionDocument udc = iterator.next();
        Document doc = udc.getDocument();
        if (reviewType.equals(doc.get("__review_type__")) 
            && TextSearchEqualer.verifyEquals(mid, doc.get(REVIEW_ID))) {

          // Because every open review collects every chunk, this text also includes the text of
          // reviews nested inside it.
          String text = udc.getText();
          doc.add(new StringField("__review_description_content__", 
              extractDescription(text), Field.Store.YES));
          doc.add(new TextField("__review_content__", text, Field.Store.NO));
          // The pairing key is dropped from the finished document, so it is not indexed.
          doc.removeField(REVIEW_ID);
          // Removing through the iterator keeps the loop's iteration over the list valid.
          iterator.remove();
          if (documents == null) {
            documents = new ArrayList<Document>();
          }
          if (logger.isDebugEnabled()) {
            // The document's string form is passed through password masking before it is logged.
            logger.debug("End collecting " + TextSearchURIUtil.maskPasswords(String.valueOf(doc)));
          }
          documents.add(doc);
        }
      }
    }
  }

  /**
   * With "&amp;" replaced last, "&amp;lt;" becomes "&lt;"; replaced first, it would become "<".
   */
  private String unescape(String txt) {
    // replaceAll takes a regex, and these entity strings contain no regex metacharacters.
    txt = txt.replaceAll("&quot;", "\"");
    txt = txt.replaceAll("&apos;", "'");
    txt = txt.replaceAll("&lt;", "<");
    txt = txt.replaceAll("&gt;", ">");
    // Done last so that escaped entities are not unescaped twice.
    txt = txt.replaceAll("&amp;", "&");
    return txt;
  }


  /**
   * Text that arrives while no review is open is not kept.
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (underConstructionList != null) {
      for (UnderConstructionDocument ucd : underConstructionList) {
        ucd.addText(ch, start, length);
      }
    }
  }

  /**
   * Returns the documents resulted from reviews.
   * @return Documents resulted from reviews.
   */
  public List<Document> getLuceneDocuments() {
    List<Document> ret;
    if (documents == null) {
      ret = EMPTY_DOCS;
    } else {
      // This is the live list, so reviews finished after this call are still added to it.
      ret = documents;
    }
    return ret;
  }

}
