package ro.dalvetec.textsearch.io;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

/**
 * URI helpers: hiding credentials and making URIs readable.
 */
public class TextSearchURIUtil {

  /**
   * The user info of an URL: "scheme://user:" (group 1) followed by the password and '@'.
   */
  private static final Pattern USER_INFO_PASSWORD = Pattern.compile("([a-zA-Z][a-zA-Z0-9+.-]*://[^/?#@:\\s]*:)[^/?#@\\s]*@");

  private TextSearchURIUtil() {
    // forbid instantiation
  }

  /**
   * Mask the passwords of the URLs found in the given text.
   *
   * @param text The text, for example an URL. Can be <code>null</code>.
   * @return The text with every URL password replaced by stars, <code>null</code> for <code>null</code>.
   */
  public static String maskPasswords(String text) {
    return text == null ? null : USER_INFO_PASSWORD.matcher(text).replaceAll("$1***@");
  }

  /**
   * Remove the user and the password from the URI, keeping all other parts as they are encoded.
   *
   * @param uri The URI.
   * @return The URI without user info.
   * @throws URISyntaxException If the result is not a valid URI.
   */
  public static URI removeUserAndPassword(URI uri) throws URISyntaxException {
    // The raw form matches the encoded text of toString, so the lengths cut below agree.
    String userInfo = uri.getRawUserInfo();
    if (userInfo == null) {
      return uri;
    }
    String str = uri.toString();
    int idx = str.indexOf("//") + 2;
    return new URI(str.substring(0, idx) + str.substring(idx + userInfo.length() + 1));
  }

  /**
   * The URI as a person reads it, with the percent escapes decoded as UTF-8.
   *
   * @param uri The URI.
   * @param keepUserInfo <code>false</code> to leave the user info out.
   * @return The decoded URI string.
   */
  public static String uncorrect(URI uri, boolean keepUserInfo) {
    StringBuilder sb = new StringBuilder();
    if (uri.getScheme() != null) {
      sb.append(uri.getScheme()).append(':');
    }
    // The decoded part, including any query, matched against the decoded user info.
    String ssp = uri.getSchemeSpecificPart();
    String userInfo = uri.getUserInfo();
    if (!keepUserInfo && userInfo != null) {
      // The first "userInfo@" is the one in the authority, which comes before the path.
      int idx = ssp.indexOf(userInfo + "@");
      ssp = ssp.substring(0, idx) + ssp.substring(idx + userInfo.length() + 1);
    }
    sb.append(ssp);
    if (uri.getFragment() != null) {
      sb.append('#').append(uri.getFragment());
    }
    return sb.toString();
  }
}
