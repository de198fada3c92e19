/*
 * Sets up the XML shredder for DocBook 5 by plugging in the namespace-aware DocBook 5 storage-type
 * provider.
 */
package ro.dalvetec.textsearch.docbook5;

import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * Default configuration for Docbook5 documents.
 */
public class Docbook5ShredderConfiguration extends XMLShredderConfiguration{
    public Docbook5ShredderConfiguration(){
        setStorageTypeProvider(new Docbook5ElementStorageTypeProvider());
    }
}
