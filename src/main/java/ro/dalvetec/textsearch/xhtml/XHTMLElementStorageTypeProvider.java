/*
 * Decides how each XHTML element is stored by looking up its local name. title gets
 * STORE_AS_TITLE, a set of layout elements gets DISCARD, and any other element gets INDEX.
 */
package ro.dalvetec.textsearch.xhtml;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

import ro.dalvetec.textsearch.xml.XMLElementStorageProvider;

public class XHTMLElementStorageTypeProvider implements XMLElementStorageProvider {
	/**
	 * Subclasses can add entries or override existing ones.
	 */
	protected Map<String, StorageType> map = new HashMap<String, StorageType>(11);
	public XHTMLElementStorageTypeProvider() {
		map.put("title", StorageType.STORE_AS_TITLE);
		map.put("p", StorageType.DISCARD);
		map.put("div", StorageType.DISCARD);
		map.put("section", StorageType.DISCARD);
		map.put("html", StorageType.DISCARD);
		map.put("body", StorageType.DISCARD);
		map.put("col", StorageType.DISCARD);
		map.put("colgroup", StorageType.DISCARD);
		map.put("tbody", StorageType.DISCARD);
		map.put("tfoot", StorageType.DISCARD);
		map.put("thead", StorageType.DISCARD);
	}
	@Override
	public StorageType getStorageType(String uri, String localName, String qName, Attributes atts) {
		// Only the local name is used, and case-sensitively, so "TITLE" falls through to INDEX.
		StorageType ret = map.get(localName);
		if(ret == null) {
			ret = StorageType.INDEX;
		}
		return ret;
	}
}
