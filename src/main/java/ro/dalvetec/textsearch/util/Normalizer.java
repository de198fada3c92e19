/*
 * Collapses whitespace runs in a char range into single spaces using a two-state machine, writing
 * into an internal buffer that grows as needed. Callers read the result from getBuffer up to the
 * returned length, and each call overwrites the previous result.
 */
package ro.dalvetec.textsearch.util;

public class Normalizer {
	private static final int NORMALIZE_STATE_INIT = 0;

	private static final int NORMALIZE_STATE_WS = 1;

	private char[] buffer;

	public Normalizer() {
		this(256);
	}
	
	public Normalizer(int size) {
		this.buffer = new char[size];
	}

	/**
	 * Collapses whitespace runs into single spaces, writing the result into the internal buffer.
	 * 
	 * @return new length
	 */
	public int normalizeArray(char[] ch, int start, int length, boolean removeWSAtStart) {
		// Starting in the whitespace state drops leading whitespace: two spaces, a, space, tab, b,
		// space gives "a b ", length 4, so trailing whitespace still leaves one space.
		int state = removeWSAtStart ? NORMALIZE_STATE_WS : NORMALIZE_STATE_INIT;
		int cursor = 0;
		int bufferLength = this.buffer.length;
		int end = start + length;
		for (int i = start; i < end; i++) {
			char c = ch[i];
			switch (state) {
			case NORMALIZE_STATE_INIT:
				if(Character.isWhitespace(c)) {
					state = NORMALIZE_STATE_WS;
					this.buffer[cursor++] = ' ';
				} else {
					this.buffer[cursor++] = c;
				}
				break;
			case NORMALIZE_STATE_WS:
				if (!Character.isWhitespace(c)) {
					this.buffer[cursor++] = c;
					state = NORMALIZE_STATE_INIT;
				}
				break;
			}
			if(cursor >= bufferLength) {
				// Growth keeps room for the next write; for example, 256 chars become 386.
				char[] buf = new char[this.buffer.length * 3 / 2 + 2];
				System.arraycopy(this.buffer, 0, buf, 0, bufferLength);
				this.buffer = buf;
				bufferLength = this.buffer.length;
			}
		}
		return cursor;
	}
	
	public char[] getBuffer() {
		return buffer;
	}
}
