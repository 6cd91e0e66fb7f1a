/*
 * Reads the downloaded contact list (gzip of protocol lines) and hands each line to the
 * ServiceManager, with the contact cache in batch mode and saved once at the end.
 */
package vft.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.ralnerex.messenger.ContactCache;
import vft.ui.com.ebuddy.messenger.Session;

public final class ContactReader {
	private final InputStream in;
	private final ServiceManager sm;
	private boolean notify;

	public ContactReader(CompressedInput in, ServiceManager sm, Object unused) {
		this.in = in;
		this.sm = sm;
	}

	public void setNotify(boolean n) {
		notify = n;
	}

	public void read(boolean unused) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ContactCache cache = ContactCache.getInstance();
		cache.setBatchUpdate(true);
		try {
			for (String line; (line = readLine(in, buf)) != null;) {
				sm.process(line);
				if (notify) {
					Session.getInstance().getScreen().refresh();
				}
			}
		} finally {
			cache.setBatchUpdate(false);
			cache.save();
		}
	}

	/* One line without its '\n' decoded as UTF-8; null at the end of the stream. */
	static String readLine(InputStream in, ByteArrayOutputStream buf) throws IOException {
		buf.reset();
		for (int c; (c = in.read()) != '\n'; buf.write(c)) {
			if (c < 0) {
				if (buf.size() == 0) {
					return null;
				}
				break;
			}
		}
		return new String(buf.toByteArray(), "UTF-8");
	}
}
