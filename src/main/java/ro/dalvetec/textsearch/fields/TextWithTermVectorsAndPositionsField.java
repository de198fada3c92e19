package ro.dalvetec.textsearch.fields;

import java.io.Reader;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexOptions;

/**
 * A field tokenized and indexed with term positions and term vectors with positions.
 */
public class TextWithTermVectorsAndPositionsField extends Field{

    private static FieldType type;
    
    static {
        // One type is shared by every instance. Each field indexes frequencies and positions and
        // stores term vectors with positions. The value itself is not stored, because the
        // FieldType default keeps stored off.
        type = new FieldType();
        type.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
        type.setStoreTermVectors(true);
        type.setStoreTermVectorPositions(true);
        type.setTokenized(true);
    }
    
    /**
     * Constructor
     * @param name Field name
     * @param reader Reader
     */
    public TextWithTermVectorsAndPositionsField(String name, Reader reader) {
      super(name, reader, type);
    }
    
    /**
     * Constructor
     * @param name Field name
     * @param value Value
     */
    public TextWithTermVectorsAndPositionsField(String name, String value) {
      super(name, value, type);
    }
    
}
