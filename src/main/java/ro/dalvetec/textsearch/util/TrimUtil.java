package ro.dalvetec.textsearch.util;

public class TrimUtil {

	private TrimUtil() {
		// forbid instantiation
	}

	/**
	 * Cuts to at most maxLen characters, backing up to the last whitespace so no word is split;
	 * that whitespace is dropped too. With no whitespace in the first maxLen characters the result
	 * is empty.
	 */
	public static int trimToWordBoundary(char[] buffer, int maxLen, int bufferLen) {
		if (bufferLen > maxLen) {
			// extract summary from desc string such that it is short but does not cut text by a word
			for(bufferLen = maxLen; bufferLen > 0; bufferLen--) {
				if(Character.isWhitespace(buffer[bufferLen - 1])) {
					break;
				}
			}
			if(bufferLen > 0 && Character.isWhitespace(buffer[bufferLen - 1]))  {
				bufferLen --;
			}
			if(bufferLen < 0) {
				bufferLen = 0;
			}
		}
		return bufferLen;
	}

	/**
	 * Normalizes the text and trims it to descriptionMaxLength at a word boundary, e.g. "  a  bc
	 * def" with max 5 gives "a bc".
	 */
	public static String extractDescription(Normalizer normalizer, String text, int descriptionMaxLength) {
		char[] charArray = text.toCharArray();
		int l = normalizer.normalizeArray(charArray, 0, charArray.length, true);
		char[] buff = normalizer.getBuffer();
		l = trimToWordBoundary(buff, descriptionMaxLength, l);
		return new String(buff, 0, l);
	}

}
