/*
 * Supplies SAX entity resolvers through a shared, replaceable static factory. The default factory
 * builds a catalog resolver configured from "CatalogManager.properties". That resolver's bootstrap
 * resolver prints each request and answers it with empty input. After setInstance, every later
 * getInstance call returns the new factory.
 */
package ro.dalvetec.textsearch.xml;

import java.io.StringReader;

import org.apache.xml.resolver.CatalogManager;
import org.apache.xml.resolver.helpers.BootstrapResolver;
import org.apache.xml.resolver.tools.CatalogResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public abstract class CatalogResolverFactoryForTests {
  
  public abstract EntityResolver getResolver();
  
  public static void setInstance(CatalogResolverFactoryForTests instance) {
    CatalogResolverFactoryForTests.instance = instance;
  }

  private static CatalogResolverFactoryForTests instance = new CatalogResolverFactoryForTests() {
    public EntityResolver getResolver() {
      CatalogManager cm = new CatalogManager("CatalogManager.properties");
      cm.setBootstrapResolver(new BootstrapResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
          System.out.println("Try to resolve " + publicId + " " + systemId);
          // Every public or system id that reaches the bootstrap resolver resolves to a document
          // with no content.
          return new InputSource(new StringReader(""));
        }
      });
      // Each call builds a new manager and resolver, and nothing is cached between calls.
      return new CatalogResolver(cm);
    }
  };

  public static CatalogResolverFactoryForTests getInstance() {
    return instance;
  }

}
