package ro.dalvetec.textsearch.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.text.PDFTextStripper;
import org.xml.sax.InputSource;

import ro.dalvetec.textsearch.DocumentCreator;
import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.fields.TextWithTermVectorsAndPositionsField;
import ro.dalvetec.textsearch.util.Normalizer;
import ro.dalvetec.textsearch.util.TrimUtil;

/**
 * PDF Document Creator. The supported fields are: 
 * <ol>
 * <li><b>__desc__</b> - from the <b>Subject</b> metadata property, or from the text if it is missing.</li>
 * <li><b>__xml_title__</b> - from the <b>Title</b> metadata property.</li>
 * <li><b>__text__</b> - the subject, the text, the title and the keywords.</li>
 * <li><b>__completion_terms__</b> - the same content as <b>__text__</b>.</li>
 * </ol> 
 */
public class PDFDocumentCreator implements DocumentCreator {
    
    /**
     * The size (number of characters) of the __desc__ field.
     */
    private final int descLen;
    
    /**
     * Text normalizer.
     */
    private Normalizer normalizer;
    
    /**
     * Constructor.
     * 
     * @param descLen Size (number of characters) of the __desc__ field. 
     */
    public PDFDocumentCreator(int descLen){
        this.descLen = descLen;
        // The normalizer is sized with the same limit that is used for __desc__.
        normalizer = new Normalizer(descLen);
    }


    @Override
    public Document[] createDocuments(InputSource source, long contentLength, List<String> tagsAndClassesToIgnore)
            throws IOException {
        // Only the byte stream is read. A source that has just a character stream ends in the
        // IOException below.
        InputStream stream = source.getByteStream();
        if (stream != null) {
            // Try-with-resources closes the PDDocument on every path, including parse failures.
            try (PDDocument pdDoc = PDDocument.load(stream)) {
                //extract metadata
                PDDocumentInformation documentInformation = pdDoc.getDocumentInformation();
                
                Document doc = new Document();
                StringWriter writer = new StringWriter(); 
                
                // __text__ is built in this order: subject, page text, title, keywords. Each
                // metadata value is followed by a space.
                String subject = documentInformation.getSubject();
                if (subject != null){
                    writer.write(subject);
                    writer.write(' ');
                    // A StringField is one untokenized term, so the description only matches as a
                    // whole value.
                    doc.add(new StringField(
                            "__desc__",
                            TrimUtil.extractDescription(normalizer, subject, descLen),
                            Field.Store.YES));
                }
                PDFTextStripper pdfStripper = new PDFTextStripper();
                // A fixed "\n" keeps line breaks the same on every platform.
                pdfStripper.setLineSeparator("\n");
                // Pages are numbered from 1, so this range covers the whole document.
                pdfStripper.setStartPage(1);
                pdfStripper.setEndPage(pdDoc.getNumberOfPages());
                pdfStripper.writeText(pdDoc, writer);
                String title = documentInformation.getTitle();
                if(title != null){
                    writer.write(title);
                    writer.write(' ');
                    // The title is capped at 128 characters no matter what descLen is.
                    doc.add(new StringField(
                            "__xml_title__",
                            TrimUtil.extractDescription(normalizer, title, FieldConstants.TITLE_FIELD_LENGTH),
                            Field.Store.YES));
                }
                if (documentInformation.getKeywords() != null){
                    writer.write(documentInformation.getKeywords());
                    writer.write(' ');
                }
                
                String content = writer.toString();
                doc.add(new TextField(
                        "__text__",
                        content,
                        Field.Store.NO));
                // The same content is indexed again with term vectors and positions for completion
                // lookups.
                doc.add(new TextWithTermVectorsAndPositionsField(
                        "__completion_terms__",
                        content));
                //If there is no metadata, we create the description from RAW text
                if (subject == null){
                    // This only runs when Subject is missing, so a document gets exactly one
                    // __desc__.
                    doc.add(new StringField(
                            "__desc__",
                            TrimUtil.extractDescription(normalizer, content, descLen),
                            Field.Store.YES));
                }
                return new Document[]{doc};
            }
        }
        throw new IOException("The PDF source has no binary data");
    }

}
