/*
 * Test options using the test parser factory, reusing one reader and leaving entity resolution on.
 */
package ro.dalvetec.textsearch.xml;

public class XMLOptionsForTests extends XMLOptions{

  public XMLOptionsForTests(){
    super(new XMLParserFactoryForTests(), true, false);
  }
}
