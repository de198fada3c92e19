package ro.dalvetec.textsearch.util;

/**
 * Convert a String with wild cards characters to a valid RegExp
 */
public class RegExpUtil {

	/**
	 * Converts a normalized (url pattern) by default escapes '#' and '&'
	 * 
	 * @param forPaths
	 *            <code>true</code>- perform slash conversion for paths
	 */
	public static String convertWildcardToRegexp(String expression, boolean forPaths) {
		StringBuilder buff = new StringBuilder();
		int len = expression.length();
		for (int i = 0; i < len; i++) {
			char ch = expression.charAt(i);
			switch (ch) {
			case '?':
				buff.append('.');
				break;
			case '*':
				// The reluctant group makes each star match as little as possible.
				buff.append("(.*?)"); // reluctant
				break;
			// For paths, backslashes become forward slashes, so "a\\b*" turns into "a/b(.*?)".
			case '\\':
				if (forPaths) {
					buff.append('/');
				} else {
					buff.append(ch);
				}
				break;
			// special characters
			case '.':
			case '&':
			case '#':
			case '+':
			case '(':
			case ')':
			case '@':
			case '[':
			case ']':
				buff.append('\\').append(ch);
				break;
			default:
				buff.append(ch);
			}
		}
		return buff.toString();
	}

}
