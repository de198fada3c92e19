/*
 * A URL connection that reports a last-modified time supplied by the caller and opens the real
 * connection only when the input stream is first requested. connect does nothing.
 */
package ro.dalvetec.textsearch.webhelp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class SiteMapURLConnection extends URLConnection {

	private URLConnection openConnection;
	private Long lastModified;

	protected SiteMapURLConnection(URL url) {
		super(url);
	}

	public SiteMapURLConnection(URL url, Long lastModified) {
		this(url);
		this.lastModified = lastModified;
	}

	@Override
	public void connect() throws IOException {

	}

	@Override
	public InputStream getInputStream() throws IOException {
		if (openConnection == null) {
			openConnection = url.openConnection();
		}
		return openConnection.getInputStream();
	}

	@Override
	public int getContentLength() {
		// The length is a fixed value and is never fetched from the resource.
		return Integer.MAX_VALUE - 1;
	}

	@Override
	public long getLastModified() {
		// A null timestamp makes this unboxing throw NullPointerException.
		return lastModified;
	}

	public void disconnect() {
		// Only HTTP connections are disconnected; other kinds, or a stream never opened, are left
		// as they are.
		if (openConnection instanceof HttpURLConnection) {
			((HttpURLConnection) openConnection).disconnect();
		}
	}

}
