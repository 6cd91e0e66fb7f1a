/*
 * The gzip stream the compressed contact list is read through.
 */
package vft.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class CompressedInput extends GZIPInputStream {
	public CompressedInput(InputStream in) throws IOException {
		super(in);
	}
}
