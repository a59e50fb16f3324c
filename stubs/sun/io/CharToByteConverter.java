/*
 * Stand-in for the JDK's old sun.io.CharToByteConverter, gone from current JDKs: the members the
 * driver calls, over java.nio.charset.
 */
package sun.io;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Encodes char ranges to bytes through a java.nio CharsetEncoder that replaces bad input and stops
 * silently when output fills, where the JDK class threw exceptions instead.
 */
public class CharToByteConverter {
	private final CharsetEncoder encoder;

	private CharToByteConverter(Charset cs) {
		encoder = cs.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	public static CharToByteConverter getDefault() {
		return new CharToByteConverter(Charset.defaultCharset());
	}

	public static CharToByteConverter getConverter(String encoding) throws UnsupportedEncodingException {
		try {
			return new CharToByteConverter(Charset.forName(encoding));
		} catch (IllegalArgumentException e) {
			throw new UnsupportedEncodingException(encoding);
		}
	}

	public int getMaxBytesPerChar() {
		return (int) Math.ceil(encoder.maxBytesPerChar());
	}

	/** Converts in[inStart..inEnd) into out[outStart..outEnd); returns the bytes written. */
	public int convert(char[] in, int inStart, int inEnd, byte[] out, int outStart, int outEnd) {
		if (inEnd <= inStart) return 0;
		ByteBuffer bb = ByteBuffer.wrap(out, outStart, outEnd - outStart);
		encoder.encode(CharBuffer.wrap(in, inStart, inEnd - inStart), bb, true);
		encoder.flush(bb);
		return bb.position() - outStart;
	}

	public void reset() {
		encoder.reset();
	}
}
