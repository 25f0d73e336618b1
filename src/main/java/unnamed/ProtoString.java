package unnamed;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Bytes written as one protobuf bytes field. fromString takes the text's UTF-8 bytes, and the
 * instance never changes afterwards.
 */
public final class ProtoString {
	
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	
	private final byte[] bytes;
	
	/**
	 * Keeps bytes as given, so the caller must not change the array afterwards.
	 */
	ProtoString(byte[] bytes) {
		this.bytes = bytes;
	}
	
	/**
	 * A null text throws NullPointerException.
	 */
	public static ProtoString fromString(String text) {
		return new ProtoString(text.getBytes(UTF_8));
	}
	
	/**
	 * A copy of the bytes, so the writer cannot change this instance.
	 */
	public byte[] toByteArray() {
		return Arrays.copyOf(this.bytes, this.bytes.length);
	}
	
}
