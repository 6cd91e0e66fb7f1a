/*
 * Decodes Base64 (MIME form: line breaks and other non-alphabet characters are skipped).
 */
package vft.ui;

public final class Base64Codec {
	public static byte[] decode(byte[] in) {
		return java.util.Base64.getMimeDecoder().decode(in);
	}
}
