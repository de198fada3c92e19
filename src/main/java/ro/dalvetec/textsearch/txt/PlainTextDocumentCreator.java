/*
 * Turns one plain text resource into a single Lucene document. createDocuments picks a character
 * reader from the input source and peeks at up to descLen characters through a marked buffered
 * reader to build a whitespace-collapsed description. It then resets and reads the whole text
 * again for the full-text and completion fields. The Normalizer belongs to the instance and its
 * buffer is overwritten on every call.
 */
package ro.dalvetec.textsearch.txt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

import ro.dalvetec.textsearch.DocumentCreator;
import ro.dalvetec.textsearch.fields.TextWithTermVectorsAndPositionsField;
import ro.dalvetec.textsearch.io.TextSearchIOUtil;
import ro.dalvetec.textsearch.util.Normalizer;

/**
 * Reads a plain text document and indexes its whole content, storing its normalized beginning as description.
 *
 */
public class PlainTextDocumentCreator implements DocumentCreator{
	
	private final int descLen;
	private final String encoding;
	Normalizer normalizer;

	public PlainTextDocumentCreator(String encoding, int descLen) {
		this.encoding = encoding;
		this.descLen = descLen;
		// The normalizer starts with exactly descLen chars, which is enough here because
		// collapsing whitespace never writes more chars than it reads.
		this.normalizer = new Normalizer(descLen);
	}
	private static final Logger logger = LoggerFactory.getLogger(PlainTextDocumentCreator.class.getName());

	@Override
	public Document[] createDocuments(InputSource is, long contentLength, List<String> tagsAndClassesToIgnore) throws IOException {
		if(logger.isDebugEnabled()) {
			logger.debug("Creating document using encoding {}", encoding);
		}
		Reader reader = is.getCharacterStream();
		InputStream stream = is.getByteStream();
		Document doc = new Document();

		// A character stream wins over a byte stream, and the system identifier is opened as a URL
		// only when neither is set; a null encoding means the platform default charset.
		if(reader == null) {
			if(stream != null) {
				if(encoding == null) {
					reader = new InputStreamReader(stream);
				} else {
					reader = new InputStreamReader(stream, encoding);
				}
			} else {
				stream = new URL(is.getSystemId()).openStream();
				if(encoding == null) {
					reader = new InputStreamReader(stream);
				} else {
					reader = new InputStreamReader(stream, encoding);
				}
			}
		}
		{
			char[] cbuf = new char[descLen];
			// The buffer size equals the mark limit (at least one char, the smallest size a reader
			// takes), so one read can be undone by reset without losing characters.
			BufferedReader br = new BufferedReader(reader, Math.max(cbuf.length, 1));
			br.mark(cbuf.length);
			int r = br.read(cbuf);
			if(r > 0) {
				// Example: with descLen 5 and text "  Hello world", the read gets "  Hel", and
				// dropping the leading spaces gives the description "Hel".
				int l = normalizer.normalizeArray(cbuf, 0, r, true);
				doc.add(new StringField("__desc__", new String(normalizer.getBuffer(), 0, l), Field.Store.YES));
			}
			// Rewinds to the start so the characters used for the description are also part of the
			// indexed text.
			br.reset();
			reader = br;
		}

		String content = TextSearchIOUtil.readFully(reader);
		doc.add(new TextField("__text__", content, Field.Store.NO));
		doc.add(new TextWithTermVectorsAndPositionsField("__completion_terms__", content));
		return new Document[]{doc};
	}
}
