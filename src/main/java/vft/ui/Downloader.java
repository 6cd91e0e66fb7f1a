/*
 * Background HTTP transfers under the resource URL: a GET whose bytes go to the handler's
 * handleDownloadResult, and a POST upload whose answer (the stored file's URL) goes to
 * updateFileUrls. Each transfer runs in its own thread; any answer but 200 is a failure.
 */
package vft.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.ralnerex.messenger.MessengerEventHandler;
import vft.ui.com.ebuddy.messenger.Session;

public final class Downloader implements Runnable {
	private final String command, url;
	/**
	 * A null command marks an upload and a non-null body; downloads have a null body.
	 */
	private final byte[] body;

	private Downloader(String command, String url, byte[] body) {
		this.command = command;
		this.url = url;
		this.body = body;
		// Creating the object starts its transfer thread.
		new Thread(this).start();
	}

	public static String url(String path) {
		// The resource URL and the path joined by one slash.
		return ServerConfig.getInstance().getResourceUrl() + "/" + path;
	}

	public static void get(String command, String path) {
		getUrl(command, url(path));
	}

	public static void getUrl(String command, String url) {
		new Downloader(command, url, null);
	}

	public static void upload(byte[] data, String path) {
		new Downloader(null, url(path), data);
	}

	public void run() {
		MessengerEventHandler h = Session.getInstance().getHandler();
		Hashtable p = new Hashtable();
		try {
			byte[] answer = transfer();
			if (command != null) {
				p.put("command", command);
				p.put("url", url);
				h.handleDownloadResult(answer, p);
			} else {
				// The upload's answer is the stored file's URL as text, trimmed of surrounding
				// whitespace such as a trailing newline.
				p.put("url", new String(answer, "UTF-8").trim());
				h.updateFileUrls(p);
				// Called after the URL has been handed over.
				h.finishSend();
			}
		} catch (Exception e) {
			if (command != null) {
				// A failed download is only printed; the handler gets no call.
				System.out.println("download failed: " + url + ": " + e);
			} else {
				// The exception's message is used, or its toString when the message is null.
				h.onSendError(e.getMessage() != null ? e.getMessage() : e.toString());
			}
		}
	}

	private byte[] transfer() throws IOException {
		HttpConnection c = (HttpConnection) Connector.open(url);
		try {
			if (command == null) {
				c.setRequestMethod(HttpConnection.POST);
				// The body is written before getResponseCode, which sends the request and waits
				// for the answer.
				c.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream o = c.openOutputStream();
				o.write(body);
				o.close();
			}
			int code = c.getResponseCode();
			// Any code other than 200, redirects included, goes to the failure branch in run.
			if (code != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			InputStream in = c.openInputStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Reads until read returns -1 at the end of the body.
			for (int n; (n = in.read(buf)) > 0;) {
				b.write(buf, 0, n);
			}
			in.close();
			return b.toByteArray();
		} finally {
			// The connection is closed on success and on failure.
			c.close();
		}
	}
}
