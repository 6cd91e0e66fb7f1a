/*
 * The socket to the chat server: one UTF-8 line per message. The socket opens on the first send;
 * a reader thread hands every received line to the session's ServiceManager. A failed read or
 * write reports the lost connection to the handler; a deliberate close() reports nothing.
 */
package vft.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import com.ralnerex.messenger.MasterAccount;
import vft.ui.com.ebuddy.messenger.Session;

public final class Connection implements Runnable {
	private StreamConnection socket;
	private InputStream in;
	/**
	 * A non-null out is the open flag for isOpen and send; close nulls all three streams together.
	 */
	private OutputStream out;

	public Connection() {
	}

	private void open() throws IOException {
		try {
			socket = (StreamConnection) Connector.open("socket://"
					+ ServerConfig.getInstance().getServerAddress(true));
			in = socket.openInputStream();
			out = socket.openOutputStream();
		} catch (IOException e) {
			// Releases whatever part already opened, so a failed open leaves every field null.
			close();
			throw e;
		}
		// The reader starts only after both streams are set, so run picks up this socket's input
		// stream.
		new Thread(this).start();
	}

	public void send(String line) {
		boolean failed = false;
		// Holding the monitor keeps lines from different threads from interleaving and lets only
		// one caller open the socket.
		synchronized (this) {
			try {
				if (out == null) {
					open();
				}
				out.write((line + "\n").getBytes("UTF-8"));
				out.flush();
			} catch (IOException e) {
				close();
				failed = true;
			}
		}
		// The loss is reported after the monitor is released.
		if (failed) {
			lost();
		}
	}

	public void keepAlive() {
		if (isOpen()) {
			// Pings only an open socket, so a keep-alive never opens one.
			send("cmd=ping");
		}
	}

	public synchronized boolean isOpen() {
		return out != null;
	}

	public synchronized void close() {
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}
		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		socket = null;
		in = null;
		out = null;
	}

	public void reconnect() {
		new Thread(new Runnable() {
			public void run() {
				boolean ok = true;
				synchronized (Connection.this) {
					// Close and open share one lock, so no send sees a half-replaced socket.
					// Replacing in makes the old reader thread end quietly.
					close();
					try {
						open();
					} catch (IOException e) {
						ok = false;
					}
				}
				if (!ok) {
					// The pending reconnect is cancelled on failure as well as on success.
					Session.getInstance().getHandler().cancelReconnect();
					lost();
					return;
				}
				Session.getInstance().getHandler().cancelReconnect();
				MasterAccount m = Session.getInstance().getMasterAccount();
				if (m != null) {
					// The login goes through send, so a write failure here is reported as lost
					// too.
					send("cmd=login&user=" + ServiceManager.escape(m.getUser()) + "&password="
							+ ServiceManager.escape(m.getPassword()) + "&relogin=1");
				}
			}
		}).start();
	}

	private void lost() {
		// Nothing is reported while the session has no ServiceManager.
		if (Session.getInstance().getServiceManager() != null) {
			Session.getInstance().getHandler().connectionLost();
		}
	}

	public void run() {
		InputStream is;
		synchronized (this) {
			is = in;
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			for (String line; (line = ContactReader.readLine(is, buf)) != null;) {
				ServiceManager sm = Session.getInstance().getServiceManager();
				if (sm != null) {
					sm.process(line);
				}
			}
		} catch (IOException e) {
		}
		synchronized (this) {
			// End of stream from the server also arrives here; only a stream that is still current
			// is closed and reported lost.
			if (is != in) {
				return; // closed on purpose or replaced by a reconnect
			}
			close();
		}
		lost();
	}
}
