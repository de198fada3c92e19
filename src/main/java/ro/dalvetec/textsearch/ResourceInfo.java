package ro.dalvetec.textsearch;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.io.TextSearchIOUtil;
import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.props.ResourceProperties;

/**
 * Holds and computes complete resource info.
 */
public class ResourceInfo {
  
  private static final Logger logger = LoggerFactory
      .getLogger(ResourceInfo.class.getName());

  /**
   * uri keeps any user info, such as credentials. uriNoUI and uriStrNoUI are the forms with user
   * info stripped. When there is no user info, both pairs hold the same objects.
   */
  private URI uri;
  private URI uriNoUI;
  private String uriStr;
  private String uriStrNoUI;
  
  /**
   * These stay 0 for remote resources unless both content and remote-content indexing apply; see
   * the constructor.
   */
  private long lastModified;
  private long contentLength;
  private boolean isHidden;
  private boolean isLocalFile;
  
  private boolean shouldIndexContent;
  private URL url;
  
  /**
   * @return Raw URI with UserInfo.
   */
  public URI getUri() {
    return uri;
  }

  /**
   * @return URI without UserInfo.
   */
  public URI getUriNoUI() {
    return uriNoUI;
  }
  
  /**
   * @return Raw URI as string, with UserInfo.
   */
  public String getUriStr() {
    return uriStr;
  }
  
  /**
   * @return URI as string, without UserInfo.
   */
  public String getUriStrNoUI() {
    return uriStrNoUI;
  }

  /**
   * @return Last modified time.
   */
  public long getLastModified() {
    return lastModified;
  }

  /**
   * @return Content length.
   */
  public long getContentLength() {
    return contentLength;
  }

  /**
   * @return true if uri is a local file.
   */
  public boolean isLocalFile() {
    return isLocalFile;
  }
  
  
  
  /**
   * Compute resource info.
   */
  public ResourceInfo(URLConnection conn, IndexingOptions options, ResourceProperties props) throws URISyntaxException {
    
    url = conn.getURL();
    // Throws URISyntaxException for URLs that are not valid URIs, such as ones with unescaped
    // spaces, so no ResourceInfo is built for them.
    uri = url.toURI();
    uriStr = uri.toString();
    // Stripping happens only when user info is present; otherwise the original URI is reused as
    // is.
    if (uri.getRawUserInfo() != null) {
      uriNoUI = TextSearchURIUtil.removeUserAndPassword(uri);
      uriStrNoUI = uriNoUI.toString();
    }else {
      uriNoUI = uri;
      uriStrNoUI = uriStr;
    }

    // The hidden check applies to local files only. Remote resources always keep isHidden false.
    isLocalFile = "file".equals(uri.getScheme());
    if (isLocalFile) {
      // Hidden files are not indexed
      isHidden = TextSearchIOUtil.fileFromURI(uri).isHidden();
    } 
    boolean isIndexingContent = isIndexingContent(options, props);
    boolean isIndexingRemoteContent = isIndexingRemoteContent(options, props);
    // && binds tighter than ||. Remote metadata is fetched only when both flags hold, which avoids
    // extra remote requests otherwise.
    if (isLocalFile || isIndexingContent && isIndexingRemoteContent) {
      lastModified = getLastModified(url, uri, conn);
      contentLength = getContentLength(url, uri, conn);
    }
    
    // For remote resources both flags are required. Example: content indexing on and remote
    // indexing off gives false for http and true for file.
    shouldIndexContent = isIndexingContent;
    if (shouldIndexContent && !isLocalFile) {
      /*
       * Don't index content of remote resource if option not set.
       */
      shouldIndexContent = isIndexingRemoteContent;
    }
    
  }
  
  private static boolean isIndexingContent(IndexingOptions options, ResourceProperties props) {
    // A reusable topic forces content indexing even when the global option is off. A null props
    // counts as not reusable.
    return options.isIndexingContent() || (props != null? props.isReusableTopic() : false);
  }
  
  private static boolean isIndexingRemoteContent(IndexingOptions options, ResourceProperties urlProps) {
    return options.isIndexingRemoteContent() || (urlProps != null? urlProps.isReusableTopic(): false);
  }
  
  /**
   * @return True if content of this resource should be indexed.
   */
  public boolean shouldIndexContent() {
    return shouldIndexContent;
  }
  

  private final long getLastModified(URL url, URI uri, URLConnection conn) {
    long lm;
    if ("file".equals(url.getProtocol())) {
      // File metadata is read straight from disk rather than through the connection.
      lm = TextSearchIOUtil.fileFromURI(uri).lastModified();
    } else {
      // Returns 0 when the server gives no Last-Modified header.
      lm = conn.getLastModified();
    }
    if (logger.isDebugEnabled()) {
      // The URL is masked because it may carry a password in its user info.
      logger.debug("Last modified for " + TextSearchURIUtil.maskPasswords(String.valueOf(url)) + " is " + lm);
    }
    return lm;
  }
  
  private long getContentLength(URL url, URI uri, URLConnection conn) {
    long cl;
    if ("file".equals(url.getProtocol())) {
      cl = TextSearchIOUtil.fileFromURI(uri).length();
    } else {
      // Returns -1 when the length is unknown; shouldIndex still accepts -1.
      cl = conn.getContentLength();
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Content length for " + TextSearchURIUtil.maskPasswords(String.valueOf(url)) + " is " + cl);
    }
    return cl;
  }
  
  
  /**
   * Should index resource under lucene.
   * 
   * @return True if this resource should be indexed.
   */
  public boolean shouldIndex() {
    // The length must fit in an int, so a resource of 2 GiB or more is skipped. Unfetched remote
    // lengths stay 0 and pass this check.
    return !this.isHidden && this.contentLength < Integer.MAX_VALUE;
  }
  
  /**
   * Set the length of the resource.
   * 
   * @param contentLength The content length.
   */
  void setContentLength(long contentLength) {
    this.contentLength = contentLength;
  }

  /**
   * Get the URL for accessing the resource.
   * 
   * @return The URL.
   */
  public URL getUrl() {
    return url;
  }
}
