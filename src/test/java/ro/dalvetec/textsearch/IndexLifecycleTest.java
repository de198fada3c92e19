package ro.dalvetec.textsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Opening, clearing and closing an index folder.
 */
public class IndexLifecycleTest extends EngineTestBase {

  @Test
  public void opensIndexesClearsAndInitializesTheIndexFolder() throws Exception {
    engine = new IndexerEngine(indexDir);
    File marker = new File(indexDir, "_COMPATIBILITY_");
    assertTrue(engine.isValid());
    assertTrue(marker.exists());
    assertFalse(engine.hasData());
    assertEquals(0, engine.getIndexDocumentsCount());
    assertEquals("only the marker is there", -1, engine.getIndexModificationTime());

    write("a.txt", "apples");
    engine.index(docs);
    assertTrue(engine.hasData());
    assertEquals(1, engine.getIndexDocumentsCount());
    assertTrue(engine.getIndexModificationTime() > 0);

    engine.clearIndex();
    assertFalse(engine.hasData());
    assertFalse(marker.exists());
    assertEquals(0, engine.getIndexDocumentsCount());

    engine.initIndex();
    assertTrue(marker.exists());
    engine.index(docs);
    assertEquals(set("a.txt"), find("apples"));
  }

  @Test
  public void otherIndexingOptionsWipeTheIndexAndEqualOnesKeepIt() throws Exception {
    write("a.txt", "apples");
    engine = new IndexerEngine(indexDir);
    engine.index(docs);
    engine.close();

    engine = new IndexerEngine(indexDir);
    assertEquals("reopened with the same options", set("a.txt"), find("apples"));
    assertFalse(engine.setIndexingOptions(options(null, null, null, true, -1, null)));
    assertTrue(engine.hasData());

    assertTrue(engine.setIndexingOptions(options("de", null, null, true, -1, null)));
    assertFalse(engine.hasData());
    assertEquals(0, engine.getIndexDocumentsCount());
    engine.close();

    engine = new IndexerEngine(indexDir);
    engine.index(docs);
    engine.close();
    engine = new IndexerEngine(indexDir, new ro.dalvetec.textsearch.xml.XMLOptionsForTests(),
        options(null, "*.log", null, true, -1, null));
    assertTrue(engine.isValid());
    assertFalse("reopened with other options", engine.hasData());
  }
}
