/*
 * Indexer engine driven by a site map, which is a map from page URL to last-modified time giving
 * both the pages to index and their timestamps. index hands the map's keys to the inherited
 * indexing routine. openConnection wraps each URL in a SiteMapURLConnection carrying its timestamp
 * from the map. closeConnection disconnects those wrappers and leaves any other connection to the
 * superclass.
 */
package ro.dalvetec.textsearch.webhelp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import ro.dalvetec.textsearch.ErrorHandler;
import ro.dalvetec.textsearch.IndexerEngine;
import ro.dalvetec.textsearch.IndexingOptions;
import ro.dalvetec.textsearch.props.ResourcePropertiesProvider;
import ro.dalvetec.textsearch.xml.XMLOptions;

public class WebHelpIndexerEngine extends IndexerEngine {

	/**
	 * Keys are the pages to index; values become each connection's last-modified time.
	 */
	private Map<URL, Long> siteMapResources;
	
	public WebHelpIndexerEngine(File indexDirFile, 
			Map<URL, Long> siteMapResources, 
			List<String> tagsAndClassesToIgnore) {
		super(indexDirFile);
		this.siteMapResources = siteMapResources;
		this.tagsAndClassesToIgnore = tagsAndClassesToIgnore;
		
	}
	
	public WebHelpIndexerEngine(File indexDirFile, XMLOptions xmlOptions,
		IndexingOptions indexingOptions, Map<URL, Long> siteMapResources,
		List<String> tagsAndClassesToIgnore) {
		super(indexDirFile, xmlOptions, indexingOptions);
		this.siteMapResources = siteMapResources;
		this.tagsAndClassesToIgnore = tagsAndClassesToIgnore;
	}
	

	public synchronized Map<IndexingResult, Integer> index(ResourcePropertiesProvider props, ErrorHandler errorHandler) throws IOException {
		return index(siteMapResources.keySet().iterator(), props, errorHandler);
	}

	protected URLConnection openConnection(URL url) throws IOException {
		// A URL missing from the current map gets a null timestamp.
		return new SiteMapURLConnection(url, siteMapResources.get(url));
	}

	protected void closeConnection(URLConnection connection) {
		if(connection instanceof SiteMapURLConnection) {
			((SiteMapURLConnection) connection).disconnect();
		} else {
			super.closeConnection(connection);
		}
	}

	/**
	 * Replacing the map changes both the pages a later index call visits and the timestamps
	 * openConnection looks up.
	 */
	public void setSiteMapResources(Map<URL, Long> siteMapResources) {
		this.siteMapResources = siteMapResources;
	}

}
