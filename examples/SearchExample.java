import java.io.File;

import org.apache.lucene.document.Document;

import ro.dalvetec.textsearch.IndexerEngine;
import ro.dalvetec.textsearch.IndexingOptions;
import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SearchResult;
import ro.dalvetec.textsearch.xml.XMLOptions;
import ro.dalvetec.textsearch.xml.XMLParserFactoryForTests;

/**
 * Indexes a folder of documents and prints the URI and title of each hit for a query.
 * Arguments: the index folder, the documents folder and the query.
 */
public class SearchExample {

  public static void main(String[] args) throws Exception {
    // The DTDs named by the documents are not fetched: no XML catalog is set up here.
    XMLOptions xmlOptions = new XMLOptions(new XMLParserFactoryForTests(), true, true);
    // The two null arguments leave the ignore patterns and the extension map unset.
    IndexerEngine engine = new IndexerEngine(new File(args[0]), xmlOptions, new IndexingOptions(true, true, null, null));
    try {
      engine.index(new File(args[1]));
      // The false asks for a search that is not exact, so each word also matches the longer terms
      // that start with it.
      SearchResult result = engine.search(args[2], SearchOptions.SearchScope.IN_CONTENT, false);
      System.out.println(result.getTotalHits() + " hit(s) for " + args[2]);
      for (Document doc : result.getDocs()) {
        // Document.get gives null for a missing field, so a hit without a title prints "null"
        // after its URI.
        System.out.println(doc.get("__uri__") + "  " + doc.get("__xml_title__"));
      }
    } finally {
      // Closing in finally releases the index even when indexing or the search throws.
      engine.close();
    }
  }
}
