/*
 * Indexes folders holding text, DITA, DocBook 4 and 5, XHTML, XSD, XSLT, other XML, HTML and PDF
 * files. It checks which words become searchable, which titles and descriptions are stored and
 * which element fields exist. Each test opens the engine with options from the base class helper
 * and then indexes the documents folder, and lookups go through the canonical file URI. Other
 * tests cover ignore patterns, the extension to content type map, skimming without XML awareness,
 * the XML size limit, malformed XML and the document creators called directly.
 */
package ro.dalvetec.textsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.lucene.document.Document;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Test;
import org.xml.sax.InputSource;

import ro.dalvetec.textsearch.html.HTMLDocumentCreator;
import ro.dalvetec.textsearch.txt.PlainTextDocumentCreator;
import ro.dalvetec.textsearch.xml.XMLOptions;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;
import ro.dalvetec.textsearch.xml.XMLParserFactoryForTests;

/**
 * Indexing a file or a folder tree of every supported format.
 */
public class IndexFilesTest extends EngineTestBase {

  /**
   * A DITA topic whose elements carry class attributes: the element named heading has the
   * topic/title class, and the tests expect it to give the title and a field of its own.
   */
  private static final String DITA_CLASSED = "<topic id='t' class='- topic/topic ' ditaarch:DITAArchVersion='1.3'"
      + " xmlns:ditaarch='http://dita.oasis-open.org/architecture/2005/'>"
      + "<heading class='- topic/title '>Classed heading</heading>"
      + "<shortdesc class='- topic/shortdesc '>Short classed summary</shortdesc>"
      + "<body class='- topic/body '><p class='- topic/p '>ditaword</p></body></topic>";

  /** Opens the engine with the entity resolver off, so no DTD is fetched. */
  private void open(IndexingOptions options) {
    engine = new IndexerEngine(indexDir, new XMLOptions(new XMLParserFactoryForTests(), true, true), options);
  }

  /**
   * The index is looked up by the canonical file URI, so a path written another way still finds
   * its document; the result is null when the file is not indexed.
   */
  private Document doc(File file) throws Exception {
    return engine.getDocumentForURI(file.getCanonicalFile().toURI());
  }

  @Test
  public void indexesEveryFormatOfAFolderTree() throws Exception {
    File txt = write("a.txt", "  Plain   text about txtword.");
    File dita = write("sub/classed.dita", DITA_CLASSED);
    write("sub/deeper/plain.dita", "<topic id='n'><title>No class</title><body><p>noclassword</p></body></topic>");
    write("book4.xml", "<!DOCTYPE article PUBLIC '-//OASIS//DTD DocBook XML V4.5//EN' 'docbookx.dtd'>"
        + "<article><title>Book four</title><para>dbfourword</para></article>");
    write("book5.xml", "<article xmlns='http://docbook.org/ns/docbook'><title>Book five</title><para>dbfiveword</para></article>");
    write("page.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml'><head><title>X page</title></head><body><p>xhtmlword</p></body></html>");
    write("schema.xml", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:annotation><xs:documentation>"
        + "<title>Not a title</title>xsdword</xs:documentation></xs:annotation></xs:schema>");
    write("style.xml", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template match='/'><p>xslword</p></xsl:template></xsl:stylesheet>");
    write("other.xml", "<doc><title>Other doc</title><description>About it</description><p>otherword</p></doc>");
    File html = write("page.htm", "<html><head><title>Html page</title></head><body><p>htmlword<br>more</body></html>");
    File pdf = new File(docs, "r.pdf");
    try (PDDocument pdDoc = new PDDocument()) {
      PDPage page = new PDPage();
      pdDoc.addPage(page);
      try (PDPageContentStream cs = new PDPageContentStream(pdDoc, page)) {
        cs.beginText();
        cs.setFont(PDType1Font.HELVETICA, 12);
        cs.newLineAtOffset(50, 700);
        cs.showText("pdfword inside");
        cs.endText();
      }
      pdDoc.getDocumentInformation().setTitle("Pdf title");
      pdDoc.save(pdf);
    }
    // A file whose name starts with a dot is not indexed, so its word is not found below.
    write(".hidden.txt", "hiddenword");
    // No language, ignore patterns, extension map or stop words, XML aware, and -1 as the size
    // limit; the skimming test shows that a small limit leaves the body out.
    open(options(null, null, null, true, -1, null));
    engine.index(docs);

    assertEquals(set("a.txt"), find("txtword"));
    assertEquals(set("classed.dita"), find("ditaword"));
    assertEquals(set("plain.dita"), find("noclassword"));
    assertEquals(set("book4.xml"), find("dbfourword"));
    assertEquals(set("book5.xml"), find("dbfiveword"));
    assertEquals(set("page.xhtml"), find("xhtmlword"));
    assertEquals(set("schema.xml"), find("xsdword"));
    assertEquals(set("style.xml"), find("xslword"));
    assertEquals(set("other.xml"), find("otherword"));
    assertEquals(set("page.htm"), find("htmlword"));
    assertEquals(set("r.pdf"), find("pdfword"));
    assertEquals(set(), find("hiddenword"));

    // The stored description is the text with its runs of whitespace collapsed and its ends
    // trimmed.
    assertEquals("Plain text about txtword.", doc(txt).get("__desc__"));
    assertEquals("Classed heading", doc(dita).get("__xml_title__"));
    assertEquals("Short classed summary", doc(dita).get("__xml_description__"));
    assertEquals("Html page", doc(html).get("__xml_title__"));
    assertEquals("Pdf title", doc(pdf).get("__xml_title__"));
  }

  @Test
  public void choosesTheShredderConfigurationOfEachVocabulary() throws Exception {
    // An element that a vocabulary discards has no field of its own; the heuristic indexes all.
    File classed = write("classed.dita", DITA_CLASSED);
    write("plain.dita", "<topic id='n'><title>No class</title><body><p>noclassword</p></body></topic>");
    write("book4.xml", "<!DOCTYPE article PUBLIC '-//OASIS//DTD DocBook XML V4.5//EN' 'docbookx.dtd'>"
        + "<article><para>dbfourword</para></article>");
    write("book5.xml", "<article xmlns='http://docbook.org/ns/docbook'><para>dbfiveword</para></article>");
    write("page.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml'><body><p>xhtmlword</p></body></html>");
    File xsd = write("schema.xml", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:annotation><xs:documentation>"
        + "<title>Not a title</title></xs:documentation></xs:annotation></xs:schema>");
    File other = write("other.xml", "<doc><title>Other doc</title><para>otherword</para><p>otherpword</p></doc>");
    open(options(null, null, null, true, -1, null));
    engine.index(docs);

    assertEquals(set(), find("p:ditaword"));
    assertEquals(set(), find("p:noclassword"));
    assertEquals(set(), find("para:dbfourword"));
    assertEquals(set(), find("para:dbfiveword"));
    assertEquals(set(), find("p:xhtmlword"));
    assertEquals(set("other.xml"), find("para:otherword"));
    assertEquals(set("other.xml"), find("p:otherpword"));
    // The heading element of the classed topic is searchable as its own field and is also taken as
    // the title.
    assertEquals(set("classed.dita"), find("heading:classed"));
    assertEquals("Classed heading", doc(classed).get("__xml_title__"));
    // The title element inside the schema documentation is not taken as the document title.
    assertNull(doc(xsd).get("__xml_title__"));
    assertEquals("Other doc", doc(other).get("__xml_title__"));
  }

  @Test
  public void ignorePatternsAndTheExtensionMapChooseWhatIsRead() throws Exception {
    write("keep.note", "notesword");
    write("secret.note", "secretword");
    write("a.txt", "txtword");
    HashMap<String, String> extToCT = new HashMap<>();
    extToCT.put("note", "text/plain");
    // The extension map names only "note", so a.txt is not read. The "*secret*" pattern matches
    // secret.note, which is still listed by path although its content is not read.
    open(options(null, "*secret*", extToCT, true, -1, null));
    engine.index(docs);

    assertEquals(set("keep.note"), find("notesword"));
    assertEquals("ignored files are listed, not read", set(), find("secretword"));
    assertEquals(set("secret.note"), find("secret", SearchOptions.SearchScope.IN_PATHS));
    assertEquals("txt is not in the map", set(), find("txtword"));
  }

  @Test
  public void skimmingKeepsOnlyTheTextUpToTheTitleAndDescription() throws Exception {
    String topic = "<topic id='t'><title>Skim title</title><shortdesc>Skim summary</shortdesc>"
        + "<body><p>bodyword</p></body></topic>";
    File notAware = write("a/t.dita", topic);
    // Without XML awareness the topic is skimmed: the title and the short description are indexed,
    // the body is not.
    open(options(null, null, null, false, -1, null));
    engine.index(docs);
    assertEquals(set("t.dita"), find("skim"));
    assertEquals(set(), find("bodyword"));
    assertEquals("Skim title", doc(notAware).get("__xml_title__"));

    // setIndexingOptions returns true for these new options. After re-indexing with XML awareness
    // on, a limit of 10 is below the file's size, so the body stays out.
    assertEquals(true, engine.setIndexingOptions(options(null, null, null, true, 10, null)));
    engine.index(docs);
    assertEquals("past the size limit", set(), find("bodyword"));

    // A limit large enough for the file lets the body words in after the next indexing run.
    engine.setIndexingOptions(options(null, null, null, true, 100000, null));
    engine.index(docs);
    assertEquals(set("t.dita"), find("bodyword"));
  }

  @Test
  public void aFileThatIsNotWellFormedIsIndexedAsPlainText() throws Exception {
    // The b element is never closed, so parsing fails and the file falls back to plain text, its
    // words still searchable.
    write("bad.xml", "<a><b>kiwi fruit</a>");
    open(options(null, null, null, true, -1, null));
    engine.index(docs);
    assertEquals(set("bad.xml"), find("kiwi"));
  }

  @Test
  public void theCreatorsReadAsTheirCallerAsks() throws Exception {
    // The bytes are Latin-1 and the encoding is declared on the input source, so the é in the
    // title decodes only if the creator honours that declaration.
    InputSource latin1 = new InputSource("page.html");
    latin1.setByteStream(new ByteArrayInputStream("<html><head><title>Café</title></head></html>".getBytes(StandardCharsets.ISO_8859_1)));
    latin1.setEncoding("ISO-8859-1");
    assertEquals("the declared encoding", "Café",
        new HTMLDocumentCreator(new XMLOptionsForTests()).createDocuments(latin1)[0].get("__xml_title__"));

    InputSource text = new InputSource(new StringReader("some text"));
    // Called directly with 0 as its second argument, the plain text creator stores the text but no
    // description.
    Document doc = new PlainTextDocumentCreator("UTF-8", 0).createDocuments(text, -1, null)[0];
    assertNull("no description", doc.get("__desc__"));
    assertEquals("some text", doc.getField("__text__").stringValue());
  }
}
